/* Stand-in for the Play Billing Library's bundled read-only list (R8 name y1.r_2). */
package y1;

import java.util.AbstractList;
import java.util.List;

public class r_2<E> extends AbstractList<E> {
    private final List<E> items;

    public r_2(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
