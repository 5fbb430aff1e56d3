/*
 * Returns a new empty container, or a blank SessionRecord, chosen by kind; the function argument is
 * ignored.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Function;

public final class CollectionFactory implements Function{
    public final int kind;
    public CollectionFactory(int kind){
        this.kind=kind;
    }
    @Override
    public final Object apply(final Object key){
        switch(this.kind){
            // Kinds 0 and 1 and any unknown kind all yield an ArrayList.
            case 0:return new ArrayList<>();
            case 1:return new ArrayList<>();
            case 2:return new HashSet<>();
            case 3:return new ArrayDeque<>();
            case 4:
                SessionRecord record=new SessionRecord();
                record.name="";
                record.value="";
                // timestamp of -1 lies below every non-negative clock value, and the other record
                // fields start empty instead of null.
                record.timestamp=-1L;
                return record;
            default:return new ArrayList<>();
        }
    }
}
