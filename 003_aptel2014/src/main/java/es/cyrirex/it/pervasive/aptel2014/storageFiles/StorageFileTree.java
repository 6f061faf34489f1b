package es.cyrirex.it.pervasive.aptel2014.storageFiles;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A file stored at the server, placed in the tree under root by its path:
 * a node for each folder and a leaf for the file
 */
public class StorageFileTree {

	public int fileId;
	public String path;
	public String name;

	public StorageFileTree(String path, String name, long size, int chunks, int fileId, DefaultMutableTreeNode root) {
		this.path = path;
		this.name = name;
		this.fileId = fileId;
		DefaultMutableTreeNode parent = root;
		String[] folders = path.split("/");
		// The last part is the file name and is skipped. Empty parts from a leading or doubled
		// slash make no folder, so "/a/b/f" gives folders a and b.
		for (int i = 0; i < folders.length - 1; i++) {
			if (!folders[i].isEmpty()) {
				parent = folder(parent, folders[i]);
			}
		}
		parent.add(new DefaultMutableTreeNode(new TreeItem(fileId, true, false, size, chunks, name, null, path, 0)));
	}

	private static DefaultMutableTreeNode folder(DefaultMutableTreeNode parent, String name) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			// Only folder nodes are reused. A file leaf with the same name does not count.
			if (!child.isLeaf() && name.equals(child.getUserObject().toString())) {
				return child;
			}
		}
		// New folder nodes hold fileId 0.
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(new TreeItem(0, false, true, 0, 0, name, null, name, 0));
		parent.add(child);
		return child;
	}
}
