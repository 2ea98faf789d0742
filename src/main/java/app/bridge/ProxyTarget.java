package app.bridge;

// An object that ProxyFactory's handler forwards calls to.
public interface ProxyTarget {
}
