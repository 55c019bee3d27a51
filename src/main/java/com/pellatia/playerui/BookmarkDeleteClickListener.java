/*
 * Removes every checked bookmark through the command framework, starting at index 1 so the
 * select-all row 0 is never sent, then finishes BookmarkUI with a result code set by how many were
 * removed: 1004 for none, 1002 for one, 1003 for more, so two checked rows give 1003.
 */
package com.pellatia.playerui;

import android.content.Intent;
import android.view.View;

final class BookmarkDeleteClickListener
  implements View.OnClickListener
{
  private BookmarkUI ui;

  BookmarkDeleteClickListener(BookmarkUI bookmarkUI)
  {
    this.ui = bookmarkUI;
  }

  @Override
  public final void onClick(View view)
  {
    int count = BookmarkUI.checkedItems.size();
    int removed = 0;
    for (int k = 1; k < count; k++)
    {
      if (BookmarkUI.checkedItems.get(k).booleanValue())
      {
        BookmarkUI.commandFramework.Pellatia_Command_RemoveAudioBookmark(this.ui.audioId, BookmarkUI.bookmarkPaths.get(k));
        removed++;
      }
    }
    Intent intent = new Intent(view.getContext(), PlayerUI.class);
    if (removed == 0)
      this.ui.setResult(1004, intent);
    else if (removed == 1)
      this.ui.setResult(1002, intent);
    else
      this.ui.setResult(1003, intent);
    this.ui.finish();
  }
}
