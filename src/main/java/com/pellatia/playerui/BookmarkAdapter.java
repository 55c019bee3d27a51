/*
 * Supplies the rows of the bookmark list from BookmarkUI's static lists, taking the row count and
 * check states from checkedItems and the text from bookmarkPaths at the same index, so the two
 * lists must stay the same length. Rows are recycled through a BookmarkViewHolder kept in each
 * view's tag. In edit mode 1 every row shows its check box and row 0 is the select-all row with
 * raw text and no image; otherwise check boxes are hidden and every row shows a formatted time and
 * the thumbnail.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class BookmarkAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  private Bitmap thumbnail;

  public BookmarkAdapter(Context context, Bitmap bitmap)
  {
    this.inflater = LayoutInflater.from(context);
    this.thumbnail = bitmap;
  }

  @Override
  public final int getCount()
  {
    return BookmarkUI.checkedItems.size();
  }

  @Override
  public final Object getItem(int position)
  {
    return Integer.valueOf(position);
  }

  @Override
  public final long getItemId(int position)
  {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    BookmarkViewHolder holder;
    if (convertView == null)
    {
      convertView = this.inflater.inflate(R.layout.fav_tracklist, null);
      holder = new BookmarkViewHolder();
      holder.checkBox = ((CheckBox)convertView.findViewById(R.id.favadd_checkbox));
      holder.titleView = ((TextView)convertView.findViewById(R.id.favadd_title));
      holder.imageView = ((ImageView)convertView.findViewById(R.id.favadd_image));
      convertView.setTag(holder);
    }
    else
    {
      holder = (BookmarkViewHolder)convertView.getTag();
    }
    holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
    if (BookmarkUI.editMode == 1)
    {
      holder.checkBox.setVisibility(View.VISIBLE);
      holder.checkBox.setChecked(BookmarkUI.checkedItems.get(position).booleanValue());
      if (position == 0)
      {
        holder.titleView.setText(BookmarkUI.bookmarkPaths.get(position));
        // Clears any thumbnail left over from a recycled row, and the early return keeps the
        // thumbnail below from being set on row 0.
        holder.imageView.setImageDrawable(null);
        return convertView;
      }
      holder.titleView.setText(CTrackInfo.formatTrackTime(BookmarkUI.bookmarkPaths.get(position)));
    }
    else
    {
      holder.titleView.setText(CTrackInfo.formatTrackTime(BookmarkUI.bookmarkPaths.get(position)));
      holder.checkBox.setVisibility(View.INVISIBLE);
    }
    holder.imageView.setImageBitmap(this.thumbnail);
    return convertView;
  }
}
