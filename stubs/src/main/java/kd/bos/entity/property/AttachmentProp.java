/* Stand-in of the host platform's AttachmentProp, not the real one: an attachment field. */
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {

    public AttachmentProp(String name) {
        super(name);
    }
}
