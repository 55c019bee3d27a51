/*
 * Toggles check marks in the bookmark list: row 0 flips every entry, itself included, to the
 * opposite of its own current state, while any other row flips only itself and then asks
 * BookmarkUI to refresh.
 */
package com.pellatia.playerui;

import android.view.View;
import android.widget.AdapterView;

final class BookmarkItemClickListener
  implements AdapterView.OnItemClickListener
{
  private BookmarkUI ui;

  BookmarkItemClickListener(BookmarkUI bookmarkUI)
  {
    this.ui = bookmarkUI;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    BookmarkViewHolder holder = (BookmarkViewHolder)view.getTag();
    if (position == 0)
    {
      // the first row toggles every entry
      int count = BookmarkUI.checkedItems.size();
      boolean checked = holder.checkBox.isChecked();
      holder.checkBox.setChecked(!checked);
      for (int j = 0; j < count; j++)
      {
        // getChildAt counts only the rows currently on screen, so a row scrolled out of view gives
        // null; its new state is kept only in checkedItems, which the adapter reads when the row
        // is bound again.
        View child = parent.getChildAt(j);
        if (child != null)
        {
          BookmarkViewHolder childHolder = (BookmarkViewHolder)child.getTag();
          if (childHolder != null)
            childHolder.checkBox.setChecked(!checked);
        }
        BookmarkUI.checkedItems.set(j, Boolean.valueOf(!checked));
      }
      return;
    }
    boolean checked = holder.checkBox.isChecked();
    holder.checkBox.setChecked(!checked);
    BookmarkUI.checkedItems.set(position, Boolean.valueOf(!checked));
    this.ui.refresh();
  }
}
