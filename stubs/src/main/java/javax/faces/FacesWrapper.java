// Stand-in for the JSF 1.2 wrapper interface (javax.faces.FacesWrapper), absent from JSF 1.1.
package javax.faces;

public interface FacesWrapper<T> {
	public T getWrapped();
}
