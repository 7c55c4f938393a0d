/**
 * Exposes three resource path strings through one shared constant array.
 */
public interface ModelPaths {
    
    public final static String[] modelPaths = {"/o3d", "/o2d", "/oGe"};
}
