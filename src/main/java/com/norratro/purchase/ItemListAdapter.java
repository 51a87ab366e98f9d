/*
 * Supplies rows for a list of purchase items, with an icon, name and formatted price in each row.
 * items and filePaths are parallel lists read by the same position. getView reuses inflated rows
 * through a ViewHolder kept in the view tag. Each icon is decoded again on every bind, trying an
 * asset, then encoded bytes, then a file path.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.service.ByteCodec;
import com.norratro.webapi.PurchaseItem;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Adapter that lists purchasable items with their icon, name and price.
 * 
 */
public class ItemListAdapter extends BaseAdapter {

  private final Context context;

  private final LayoutInflater inflater;

  private final ArrayList<PurchaseItem> items;

  /**
   * Must have an entry for every position in items. A null or empty entry gives a row with no
   * icon.
   */
  private final ArrayList<String> filePaths;


  public ItemListAdapter(Context context, ArrayList<PurchaseItem> items, ArrayList<String> filePaths) {
    super();
    this.context = context;
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.items = items;
    this.filePaths = filePaths;
  }


  public int getCount() {
    return items.size();
  }


  public PurchaseItem getItemAt(int position) {
    return items.get(position);
  }


  public Object getItem(int position) {
    return getItemAt(position);
  }


  public long getItemId(int position) {
    // The position doubles as the row id, so ids are stable only while the list order is
    // unchanged.
    return position;
  }


  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Views are looked up once per inflated row. Recycled rows get their views back from the tag.
    if (convertView == null) {
      convertView = inflater.inflate(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_item"), null);
      ImageView icon = (ImageView) convertView.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_icon"));
      TextView itemName = (TextView) convertView.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"));
      TextView coinQuantityView = (TextView) convertView.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"));
      holder = new ViewHolder();
      holder.icon = icon;
      holder.itemName = itemName;
      holder.coinQuantityView = coinQuantityView;
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final PurchaseItem item = items.get(position);

    // Hiding the icon with GONE lets the name and price take up its space when no image decodes.
    Bitmap icon = loadBitmap(position);
    if (icon != null) {
      holder.icon.setVisibility(View.VISIBLE);
      holder.icon.setImageBitmap(icon);
    } else {
      holder.icon.setVisibility(View.GONE);
    }

    holder.itemName.setText(item.getName());

    String formatStr = context.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price"));


    // The price is formatted through the localised string resource, so that resource decides the
    // display format.
    holder.coinQuantityView.setText(String.format(formatStr, item.getPrice()));

    return convertView;
  }


  /**
   * Returns the asset image if one opens. Otherwise it tries the path as encoded image bytes, then
   * as a file path, and returns null if all three fail.
   */
  private Bitmap loadBitmap(int position) {
    Bitmap bitmap = null;
    String filePath = filePaths.get(position);
    RuntimeLog.d("filePath:"+filePath);

    if (filePath != null && filePath.length() != 0) {
      
      String assetPath = AssetPathResolver.resolveAssetPath(filePath);
      if (assetPath != null) {
        Resources res = context.getResources();
        AssetManager am = res.getAssets();
        try {
          // A failed asset open is only logged, and control falls through to the byte and file
          // attempts.
          InputStream is = am.open(AssetPathResolver.resolveAssetPath(filePath));
          return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      byte[] decode = ByteCodec.toBytes(filePath);


      // ByteCodec may return null, or bytes that do not decode; either way, bitmap stays null for
      // the file fallback.
      if (decode != null) {
        bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
      }
  
      if (bitmap == null) {
        // This is the last source; a null here means no icon for the row.
        bitmap = BitmapFactory.decodeFile(filePaths.get(position));
      }
      
    }
    return bitmap;
  }


  private static class ViewHolder {
    ImageView icon;
    TextView itemName;
    TextView coinQuantityView;
  }
}
