/*
 * Empty abstract holder whose nested Ref class carries only a type parameter.
 */
package app.refs;

public abstract class TypeRef {
    public static abstract class Ref<C> {
    }
}
