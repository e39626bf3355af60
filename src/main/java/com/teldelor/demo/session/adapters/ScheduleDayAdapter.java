/*
 * Defines the abstract contract for list adapters whose contents depend on a selected day held as
 * a long.
 */
package com.teldelor.demo.session.adapters;

import android.widget.BaseAdapter;

public abstract class ScheduleDayAdapter extends BaseAdapter {

	abstract void setDay(long day);
	abstract long getDay();

}
