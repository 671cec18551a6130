package unnamed;

/** A holder of named values; GameUtil.noHolder stands for none. */
public interface AttributeHolder {
}
