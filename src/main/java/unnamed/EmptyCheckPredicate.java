/*
 * Predicate chosen by kind: kind 0 passes strings that MeshRouter rejects as mesh names, and any
 * other kind passes empty lists.
 */
package unnamed;

import java.util.List;
import java.util.function.Predicate;

public final class EmptyCheckPredicate implements Predicate{ public final int kind; public EmptyCheckPredicate(int kind){this.kind=kind;} @Override public final boolean test(Object value){switch(kind){
case 0:return !MeshRouter.isMeshName((String)value); default:return ((List<?>)value).isEmpty();}}}
