// Stand-in for Luban's top.zibin.luban.CompressionPredicate (Luban is not served): true compresses
// the file at the path, false hands it back as it is.
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
