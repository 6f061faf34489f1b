package es.cyrirex.it.pervasive.aptel2014.storage;

/**
 * Lifecycle order of a transfer. The constructor leaves it PENDING, and only commitSegment sets
 * COMPLETED.
 */
public enum FileState {
	/**
	 * Estado inicial.
	 */
	FILE_OBJECT_INSTANTIATED,
	/**
	 * File creado en el sistema de archivos. Is on storage.
	 */
	FILE_OBJECT_CREATED,
	/**
	 * Espacio reservado(allocated)
	 */
	FILE_OBJECT_ALLOCATED,
	/**
	 * Pendiente de completar
	 */
	FILE_OBJECT_PENDING,
	/**
	 * File completo.
	 */
	FILE_OBJECT_COMPLETED
}
