// Stand-in for Luban (top.zibin:Luban, not served by any registry): decides per source path whether it is compressed.
package top.zibin.luban;

public interface CompressionPredicate {
    /** false: the file is handed back unchanged. */
    boolean apply(String path);
}
