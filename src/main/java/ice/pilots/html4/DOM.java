package ice.pilots.html4;

/**
 * The pilot's DOM, as the browser registers it (DOMImplementationImpl.setInstance).
 */
public interface DOM {
}
