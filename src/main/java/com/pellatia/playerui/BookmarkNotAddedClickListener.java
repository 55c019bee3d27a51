/*
 * Answers a click with a short toast saying bookmarks are not added for audio.
 */
package com.pellatia.playerui;

import android.view.View;
import android.widget.Toast;

final class BookmarkNotAddedClickListener
  implements View.OnClickListener
{
  @Override
  public final void onClick(View view)
  {
    Toast.makeText(view.getContext(), "Bookmarks are not added for audio", Toast.LENGTH_SHORT).show();
  }
}
