/*
 * Fills a grid with one tile per child category, highlighting the one whose id equals selectedId,
 * and loads each icon either through Glide or as a recolored SVG asset. Tiles are recycled, so a
 * tag on the ImageView holding the pending asset path ties each background decode to the tile it
 * was started for. getView clears the tag and image before binding, and the posted callback sets
 * the drawable only if the tag still matches.
 */
package com.zallerio.auto_bill.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.zallerio.auto_bill.R;
import com.zallerio.auto_bill.Utils;
import com.zallerio.auto_bill.model.ClassifyInfo;

import io.flutter.view.FlutterMain;

import java.io.InputStream;
import java.util.List;

public class ClassifySubAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so each redraw reads whatever the caller's list holds at that
     * time.
     */
    List<ClassifyInfo> list;
    Context context;
    /**
     * Fixed for this adapter's life; ClassifyAdapter builds a new instance on each draw, so a
     * changed id arrives through a new adapter.
     */
    String selectedId;
    Handler handler = new Handler();
    public ClassifySubAdapter(List<ClassifyInfo> list, Context context,String id) {
        this.list = list;
        this.context = context;
        this.selectedId =id;
    }

    @Override
    public int getCount() {
        // One tile per child; getView reads list.get(i) directly.
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup p) {
        // A recycled tile is reused as is, so every field below is reset for the new item.
        if (v == null) {
            v = View.inflate(context, R.layout.classify_item_layout, null);
        }
        View infoLl = v.findViewById(R.id.info_ll);
        ImageView icon = v.findViewById(R.id.item_iv);
        TextView name = v.findViewById(R.id.item_tv);
        ClassifyInfo info = list.get(i);
        name.setText(info.categoryName);
        // Both branches set a background, so a reused tile never keeps the highlight of its
        // previous item.
        if(info.categoryId.equals(selectedId)){
            infoLl.setBackgroundResource(R.drawable.category_header_selected_bg);
        }else{
            infoLl.setBackgroundResource(R.drawable.category_header_bg);
        }
        // The old icon and any decode still pending for it are dropped.
        icon.setImageDrawable(null);
        icon.setTag(R.id.item_iv, null);
        if (!Utils.isEmpty(info.categoryImgUrl)) {
            // Glide gets web addresses; other values are paths under the Flutter asset bundle,
            // decoded as SVG.
            if (info.categoryImgUrl.startsWith("http")) {

                Glide.with(context).load(info.categoryImgUrl).into(icon);
            } else {
                decodeImg(icon, FlutterMain.findAppBundlePath() + "/" + info.categoryImgUrl);
            }
        }
        return v;
    }

    /**
     * Same decode as in ClassifyAdapter: png paths become svg, the asset is read and recolored
     * from Flutter preferences in the background, then parsed and shown on the handler's thread;
     * failures are printed and leave the icon blank.
     */
    private void decodeImg(ImageView iv, String tempPath) {
        // Set before the task starts, so a rebind that clears or replaces the tag is seen by the
        // posted callback.
        iv.setTag(R.id.item_iv, tempPath);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String path = tempPath.endsWith("png") ? tempPath.replaceAll("png", "svg") : tempPath;
                    InputStream inputStream = context.getAssets().open(path);
                    String svgString = com.example.account_book.utils.Utils.inputStreamToString(inputStream);
                    SharedPreferences preferences = iv.getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS);
                    // -1 is the default for a missing key and skips that recoloring step.
                    long colorInt = preferences.getLong("flutter.classifyIconColor", -1);
                    long borderInt = preferences.getLong("flutter.classifyIconBorderColor", -1);
                    if (colorInt != -1) {
                        // ARGB split: for 0xCC112233 the hex is cc112233, alpha is 204 / 255 = 0.8
                        // and color is 112233.
                        String hex = String.format("%08x", colorInt);
                        double alpha = (Integer.parseInt(hex.substring(0, 2), 16) / 255.0);
                        String color = hex.substring(2);
                        svgString = svgString.replaceAll("D2FA20", color).replaceAll("A2F310", color).replaceAll("stop-opacity=\"1\"", "stop-opacity=\"" + alpha + "\"");
                    }
                    if (borderInt != -1) {
                        // The border value is split the same way; its alpha goes into every full
                        // fill and stroke opacity.
                        String hex = String.format("%08x", borderInt);
                        double alpha = (Integer.parseInt(hex.substring(0, 2), 16) / 255.0);
                        String color = hex.substring(2);
                        svgString = svgString.replaceAll("192127", color)
                                .replaceAll("fill-opacity=\"1\"", "fill-opacity=\"" + alpha + "\"")
                                .replaceAll("stroke-opacity=\"1\"", "stroke-opacity=\"" + alpha + "\"");
                    }

                    InputStream input = com.example.account_book.utils.Utils.stringToInputStream(svgString);

                    // Posting to a handler built with the adapter keeps parsing and
                    // setImageDrawable on that thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SVG svg = null;
                            try {
                                svg = SVG.getFromInputStream(input);
                            } catch (SVGParseException e) {
                                e.printStackTrace();
                            }
                            // A row reused for another category meanwhile keeps its own icon.
                            if (svg != null && tempPath.equals(iv.getTag(R.id.item_iv))) {

                                PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
                                iv.setImageDrawable(drawable);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }
}
