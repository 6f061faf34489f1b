package es.cyrirex.it.pervasive.aptel2014.storageFiles;

/**
 * The user object of a node of the tree of server files: a folder or a file
 */
public class TreeItem {

	private int fileId;
	private String name;

	public TreeItem(int fileId, boolean isFile, boolean isFolder, long size, long chunks, String name,
			TreeItem parent, String path, int depth) {
		this.fileId = fileId;
		this.name = name;
	}

	public int getFileId() {
		return fileId;
	}

	@Override
	public String toString() {
		// The tree shows the name, and StorageFileTree matches folders by it.
		return name;
	}
}
