/*
 * Lays out categories as a list whose rows each hold up to four parent tiles; tapping a tile makes
 * it the selected parent and redraws, which opens a grid of that parent's children under its row
 * through a ClassifySubAdapter. selectedParentId drives the tile highlight and which row opens its
 * grid, while selectedId is passed down for the child highlight. Icons come from Glide for web
 * addresses or from recolored SVG assets decoded off the UI thread. setParentCallBack must be
 * called before any tile is tapped.
 */
package com.zallerio.auto_bill.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.zallerio.auto_bill.R;
import com.zallerio.auto_bill.Utils;
import com.zallerio.auto_bill.model.ClassifyInfo;

import io.flutter.view.FlutterMain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClassifyAdapter extends BaseAdapter {
    /**
     * Filled by copying entries in the constructor and in upDate, so later changes to the caller's
     * list structure do not reach the rows until upDate runs again.
     */
    List<ClassifyInfo> list = new ArrayList<>();
    ClassifySubAdapter subAdapter;
    SelectedClassifyCallBack callBack;
    SelectedParentClassifyCallBack parentClassifyCallBack;
    Context context;
    /**
     * selectedId marks the chosen child and is handed to each new ClassifySubAdapter;
     * selectedParentId marks the tile whose children are shown.
     */
    String selectedId;
    String selectedParentId;
    /**
     * Bound to the looper of the thread that builds the adapter; decodeImg posts SVG parsing and
     * display back through it.
     */
    Handler handler = new Handler();

    public ClassifyAdapter(List<ClassifyInfo> list, Context context, String selectedId) {
        this.list.clear();
        this.list.addAll(list);
        this.context = context;
        this.selectedId = selectedId;
    }

    public void setCallBack(SelectedClassifyCallBack callBack) {
        this.callBack = callBack;
    }

    public void setParentCallBack(SelectedParentClassifyCallBack callBack) {
        this.parentClassifyCallBack = callBack;
    }

    /**
     * Each setter redraws every row, so the child grid is rebuilt with the new id.
     */
    public void setSelectedId(String id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public void setSelectedParentId(String id) {
        selectedParentId = id;
        notifyDataSetChanged();
    }

    public void upDate(List<ClassifyInfo> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Four tiles per row, rounded up: 10 categories give 10 % 4 = 2, so ceil(10 / 4.0) = 3
        // rows, while 8 give 8 / 4 = 2; an empty list gives 0.
        int remains = list.size() % 4;
        if (remains == 0) {
            return list.size() / 4;
        } else {
            return (int) Math.ceil(list.size() / 4.0);
        }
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is not used, so no tile or
        // grid from another position carries over.
        View root = LayoutInflater.from(context).inflate(R.layout.classify_list_view_item, viewGroup, false);
        LinearLayout v1 = root.findViewById(R.id.v1);
        LinearLayout v2 = root.findViewById(R.id.v2);
        // The child grid stays hidden unless this row holds the selected parent.
        v2.setVisibility(View.GONE);
        // Row i covers indices i*4 up to but not including min(i*4+4, size); with 10 items, row 2
        // takes indices 8 and 9.
        List<ClassifyInfo> subList = list.subList(i * 4, Math.min(i * 4 + 4, list.size()));
        for (int j = 0; j < subList.size(); j++) {
            View childRoot = LayoutInflater.from(context).inflate(R.layout.classify_item_layout, v1, false);
            View infoLl = childRoot.findViewById(R.id.info_ll);
            ImageView icon = childRoot.findViewById(R.id.item_iv);
            TextView name = childRoot.findViewById(R.id.item_tv);
            ClassifyInfo info = subList.get(j);
            name.setText(info.categoryName);
            if (info.categoryId.equals(selectedParentId)) {
                infoLl.setBackgroundResource(R.drawable.category_header_selected_bg);
            } else {
                infoLl.setBackgroundResource(R.drawable.category_header_bg);
            }
            // Addresses starting with http go to Glide; any other value is a path relative to the
            // Flutter asset bundle.
            if (!Utils.isEmpty(info.categoryImgUrl)) {
                if (info.categoryImgUrl.startsWith("http")) {

                    Glide.with(context).load(info.categoryImgUrl).into(icon);
                } else {
                    decodeImg(icon, FlutterMain.findAppBundlePath() + "/" + info.categoryImgUrl);
                }
            }
            // Tapping records the tile as selected parent, reports it, and redraws, so the child
            // grid moves under the tapped tile's row.
            childRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedParentId = info.categoryId;
                    parentClassifyCallBack.selectedData(info);
                    notifyDataSetChanged();
                }
            });
            // Only the row holding the selected parent gets the grid, built from that parent's
            // children.
            if (subList.get(j).categoryId.equals(selectedParentId)) {
                createSubAdapter(subList.get(j).children, v2);
            }
            v1.addView(childRoot);
        }
        return root;
    }

    /**
     * Loads an SVG asset on a background task, recolors its text from Flutter preferences, then
     * parses and shows it on the handler's thread. Any failure, such as a missing asset, is
     * printed and leaves the icon unchanged.
     */
    private void decodeImg(ImageView iv, String tempPath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Paths ending in png are read as svg assets instead.
                    String path = tempPath.endsWith("png") ? tempPath.replaceAll("png", "svg") : tempPath;
                    InputStream inputStream = context.getAssets().open(path);
                    String svgString = com.example.account_book.utils.Utils.inputStreamToString(inputStream);
                    SharedPreferences preferences = iv.getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS);
                    // A missing key yields -1, which skips that recoloring step.
                    long colorInt = preferences.getLong("flutter.classifyIconColor", -1);
                    long borderInt = preferences.getLong("flutter.classifyIconBorderColor", -1);
                    if (colorInt != -1) {
                        // The stored value is read as ARGB hex padded to eight digits: for
                        // 0x80FF0000 the text is 80ff0000, alpha is 128 / 255 ≈ 0.502 and color is
                        // ff0000, which replaces two fixed color strings and sets every full
                        // stop-opacity.
                        String hex = String.format("%08x", colorInt);
                        double alpha = (Integer.parseInt(hex.substring(0, 2), 16) / 255.0);
                        String color = hex.substring(2);
                        svgString = svgString.replaceAll("D2FA20", color).replaceAll("A2F310", color).replaceAll("stop-opacity=\"1\"", "stop-opacity=\"" + alpha + "\"");
                    }
                    if (borderInt != -1) {
                        // Same split for the border value; its color replaces another fixed color
                        // string and its alpha goes into every full fill and stroke opacity.
                        String hex = String.format("%08x", borderInt);
                        double alpha = (Integer.parseInt(hex.substring(0, 2), 16) / 255.0);
                        String color = hex.substring(2);
                        svgString = svgString.replaceAll("192127", color)
                                .replaceAll("fill-opacity=\"1\"", "fill-opacity=\"" + alpha + "\"")
                                .replaceAll("stroke-opacity=\"1\"", "stroke-opacity=\"" + alpha + "\"");
                    }

                    InputStream input = com.example.account_book.utils.Utils.stringToInputStream(svgString);

                    // Parsing and setImageDrawable run on the handler's thread, so the view is
                    // touched only there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SVG svg = null;
                            try {
                                svg = SVG.getFromInputStream(input);
                            } catch (SVGParseException e) {
                                e.printStackTrace();
                            }
                            if (svg != null) {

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

    //在下方以网格展示子分类
    void createSubAdapter(List<ClassifyInfo> list, ViewGroup v2) {
        // Made visible here because getView hides v2 on every row; a new ClassifySubAdapter is
        // built on each draw with the current selectedId.
        v2.setVisibility(View.VISIBLE);
        subAdapter = new ClassifySubAdapter(list, context, selectedId);
        View root = LayoutInflater.from(context).inflate(R.layout.sub_category_layout, v2, false);
        GridView gridView = root.findViewById(R.id.grid_view);
        gridView.setAdapter(subAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // list is the parameter, the same children the grid shows, so position picks the
                // tapped child; callBack must be set before a grid item is tapped.
                callBack.selectedData(list.get(position));
            }
        });
        v2.addView(root);
    }
}
