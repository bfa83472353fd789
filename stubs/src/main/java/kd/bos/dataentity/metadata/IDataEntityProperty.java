/* Stand-in of the host platform's IDataEntityProperty, not the real one. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
