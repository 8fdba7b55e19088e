/*
 * Reflection checks for whether a listener's runtime class carries the DisableLoopback or Ordered
 * annotation.
 */
package jeus.scf.listener.annotations;

public class AnnotationUtility {
    public static boolean hasDisableLoopbackAnnotation(Object listener) {
        return listener.getClass().getAnnotation(DisableLoopback.class) != null;
    }

    public static boolean hasOrderedAnnotation(Object listener) {
        return listener.getClass().getAnnotation(Ordered.class) != null;
    }
}
