/* Stand-in of the host platform's DynamicObjectCollection, not the real one. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
