// Stand-in for Luban (top.zibin:Luban, not served by any registry): names the compressed file.
package top.zibin.luban;

public interface OnRenameListener {
    /** Returns the output file name for the source path. */
    String rename(String filePath);
}
