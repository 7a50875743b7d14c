/*
 * Adapts a list of SaveLoadListItem objects for a list widget by inflating the given row layout
 * and filling its title TextView from each item's title. The constructor keeps the same list it
 * hands to ArrayAdapter, and getView reads positions from it.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class SaveLoadListAdapter extends ArrayAdapter<SaveLoadListItem> {
    // リストに表示するアイテムを格納する
    private final List<SaveLoadListItem> mItems;
    // アイテムのレイアウトを格納する
    private final int mResource;
    // Viewを生成するためのインフレータ
    private final LayoutInflater mInflater;
    public SaveLoadListAdapter(Context context,
                               int resource, List<SaveLoadListItem> items) {
        super(context, resource, items);
        // 引数を格納
        mResource = resource;
        mItems = items;
        // インフレータを生成
        mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // アイテムからTextViewに表示するリソースを取り出す。
        if (convertView == null) {
            // A recycled row is reused as is. Only a null convertView inflates a new row, and that
            // row has no parent attached.
            convertView = mInflater.inflate(mResource, null);
        }
        SaveLoadListItem item = mItems.get(position);
        // Viewを初期化
        TextView titleText = convertView.findViewById(R.id.title);
        titleText.setText(item.getTitle());
        // Viewを返す
        return convertView;
    }

}
