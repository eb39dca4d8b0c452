// Stands in for com.datdo.mobilib.adapter.MblUniversalSinglePartItem of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.adapter;

/** One cell of a {@link MblUniversalMultipartItem} row. */
public abstract class MblUniversalSinglePartItem implements MblUniversalItem {
}
