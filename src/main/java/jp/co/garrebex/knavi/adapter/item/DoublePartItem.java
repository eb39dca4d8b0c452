/*
 * Wraps two single-part items as one multipart list item and gives named access to the first and
 * second slots.
 */
package jp.co.garrebex.knavi.adapter.item;

import com.datdo.mobilib.adapter.MblUniversalMultipartItem;
import com.datdo.mobilib.adapter.MblUniversalSinglePartItem;

import java.util.Arrays;

public class DoublePartItem extends MblUniversalMultipartItem {
    public DoublePartItem(MblUniversalSinglePartItem part1, MblUniversalSinglePartItem part2) {
        // The array order fixes the indexes, so part1 is index 0 and part2 is index 1; the getters
        // and setters below depend on this.
        super(Arrays.asList(new MblUniversalSinglePartItem[] { part1, part2 }));
    }
    
    public MblUniversalSinglePartItem getPart1() {
        return getPartAt(0);
    }
    
    public boolean setPart1(MblUniversalSinglePartItem part1) {
        return setPartAt(part1, 0);
    }

    public MblUniversalSinglePartItem getPart2() {
        return getPartAt(1);
    }
    
    public boolean setPart2(MblUniversalSinglePartItem part2) {
        return setPartAt(part2, 1);
    }
}
