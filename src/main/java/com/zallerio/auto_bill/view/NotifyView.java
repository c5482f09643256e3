/*
 * Shows a floating window over other apps for an incoming bill, in one of three forms chosen by
 * popType: a "vipTip" tip, an "analysis" progress notice, or an editable bill card. showBillNotify
 * inflates the layout, adds it through WindowManager and posts the shared Runnable run to remove
 * it after 5 seconds. Opening the asset or category panel cancels that timer, and closing the
 * panel posts it again with 3 seconds. Choices are sent to the Flutter side through
 * MainActivity.methodChannel. The fields view, application, handler and asset are shared between
 * calls, so each new showBillNotify replaces the overlay left by the previous one.
 */
package com.zallerio.auto_bill.view;

import static com.zallerio.auto_bill.MainActivity.methodChannel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallerio.auto_bill.MainActivity;
import com.zallerio.auto_bill.R;
import com.zallerio.auto_bill.Utils;
import com.zallerio.auto_bill.model.AssetInfo;
import com.zallerio.auto_bill.model.BillInfo;
import com.zallerio.auto_bill.model.ClassifyInfo;

import io.flutter.view.FlutterMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyView {
    /**
     * Bound to the Looper of the thread that constructs NotifyView. The auto-hide and the decoded
     * SVG drawables are posted here, so that view work runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Root of the current overlay. run sets it to null after removing it; the other removal paths
     * leave it set and rely on getParent() being null once the view is detached.
     */
    View view;
    /**
     * Panel holding the asset list and the category picker, shown over the card while the user
     * picks.
     */
    View otherInfoView;
    View notificationLl;
    /**
     * Assigned by showBillNotify; run, removeAnalysisPop, setImage and decodeImg read it, so they
     * depend on showBillNotify having run first.
     */
    Application application;
    /**
     * Auto-hide task. It removes the overlay only while it is still attached, swallows
     * WindowManager exceptions, and clears view so later checks skip it.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            try {
                if (view != null && view.getParent() != null) {
                    WindowManager windowManager = (WindowManager) application.getSystemService(Service.WINDOW_SERVICE);
                    windowManager.removeView(view);
                    view = null;
                }
            } catch (Exception e) {
            }
        }
    };
    float initY = 0;
    float totalY = 0;

    /**
     * popType of the latest showBillNotify call; removeAnalysisPop acts only while this is
     * "analysis".
     */
    String currentPopType;
    /**
     * Asset marked as selected, set from the bill's assetId match or from a click in the list. It
     * is not reset per call, so a bill without a matching asset keeps the previous value.
     */
    AssetInfo asset;

    /**
     * Removes the overlay only if the last pop shown was the analysis notice and it is still
     * attached. It leaves run pending; run later finds no parent and does nothing. Any exception,
     * including a null application before the first show, is swallowed.
     */
    public void removeAnalysisPop() {
        try {
            WindowManager windowManager = (WindowManager) application.getSystemService(Service.WINDOW_SERVICE);
            if ("analysis".equals(currentPopType)) {
                if (view != null && view.getParent() != null) {
                    windowManager.removeView(view);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * popType picks the layout, and desc is used only by "vipTip". Both JSON strings are parsed
     * for every type, so malformed JSON jumps to the catch, which schedules removal after 3
     * seconds. classifyDataName names a file under files/category_data.
     */
    public void showBillNotify(String popType, String desc, String billInfoJson, String assetsListJson, String classifyDataName, Application app) {
        try {
            currentPopType = popType;
            WindowManager windowManager = (WindowManager) app.getSystemService(Service.WINDOW_SERVICE);
            // Flutter must be initialised before setImage and loadAssetItems call
            // findAppBundlePath to build bundle paths.
            FlutterMain.ensureInitializationComplete(app.getApplicationContext(), null);
            application = app;
            // Removes the previous overlay and cancels its pending hide; run reads the field view,
            // so an old pending run would otherwise remove the new overlay early.
            if (view != null && view.getParent() != null) {
                handler.removeCallbacks(run);
                windowManager.removeView(view);
            }
            // Full-width overlay of content height drawn above other apps, which needs the
            // draw-over-other-apps permission. FLAG_NOT_FOCUSABLE leaves key input with the app
            // underneath.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // With START|TOP gravity, x and y are offsets from the top-left corner: 50 px in and
            // 10 px down.
            lp.gravity = Gravity.START | Gravity.TOP;
            lp.x = 50;
            lp.y = 10;
            BillInfo billInfo = new Gson().fromJson(billInfoJson, BillInfo.class);
            Type type = new TypeToken<List<AssetInfo>>() {
            }.getType();
            // Gson returns null for a null or empty string, which is why later code checks assets
            // for null.
            List<AssetInfo> assets = new Gson().fromJson(assetsListJson, type);
            if ("vipTip".equals(popType)) {
                view = LayoutInflater.from(app).inflate(R.layout.bill_tip_view, null);
                windowManager.addView(view, lp);
                TextView title = view.findViewById(R.id.title);
                TextView read_tip = view.findViewById(R.id.desc);
                title.setText("有新账单来啦");
                read_tip.setText(desc);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When MainActivity is in the foreground, Flutter is asked directly over
                        // the channel. Otherwise the activity is started with an "action" extra,
                        // and FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                        // Application context.
                        if (MainActivity.isResume) {
                            Map<String, Object> datas = new HashMap<>();
                            methodChannel.invokeMethod("openVip", datas);
                        } else {
                            Intent intent = new Intent(app, MainActivity.class);
                            intent.putExtra("action", "openVip");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            app.startActivity(intent);
                        }
                        // Tapping the tip also dismisses it and cancels the pending hide.
                        if (view != null && view.getParent() != null) {
                            handler.removeCallbacks(run);
                            windowManager.removeView(view);
                        }
                    }
                });
            } else if ("analysis".equals(popType)) {
                // The analysis notice has no click handler; it goes away through the timer,
                // removeAnalysisPop or a touch outside.
                view = LayoutInflater.from(app).inflate(R.layout.bill_analysis_view, null);
                windowManager.addView(view, lp);
                TextView title = view.findViewById(R.id.title);
                title.setText("识别到了账单，正在解析...");
            } else {
                view = LayoutInflater.from(app).inflate(R.layout.bill_info_layout, null);
                windowManager.addView(view, lp);
                notificationLl = view.findViewById(R.id.container);
                TextView timeTv = view.findViewById(R.id.time);
                TextView categoryTv = view.findViewById(R.id.category);
                TextView amountTv = view.findViewById(R.id.amount);
                TextView billInfoTv = view.findViewById(R.id.desc);
                View otherTv = view.findViewById(R.id.chooseAsset);
                TextView defAssetTv = view.findViewById(R.id.assetTv);
                ImageView classifyImg = view.findViewById(R.id.categoryImg);
                TextView classifyTv = view.findViewById(R.id.categoryText);

                // The category is shown as an icon rather than as text.
                classifyTv.setVisibility(View.GONE);
                classifyImg.setVisibility(View.VISIBLE);
                //设置图片分类
                if (!Utils.isEmpty(billInfo.categoryImgUrl)) {
                    setImage(billInfo.categoryImgUrl,classifyImg);
                }

                View assetLl = view.findViewById(R.id.asset_ll);
                otherInfoView = view.findViewById(R.id.otherInfo);
                LinearLayout assetsListLl = view.findViewById(R.id.assetsList);


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                timeTv.setText(dateFormat.format(billInfo.billTime));

                categoryTv.setText(billInfo.categoryName);
                // amount is a string and keeps its sign, so "-12.5" shows as "-12.5元".
                amountTv.setText(billInfo.amount + "元");

                billInfoTv.setText(billInfo.remark);
                View classifyLl = view.findViewById(R.id.classify_ll);
                // The first asset whose assetId matches the bill's wins and is stored in asset so
                // the list highlights it. If none matches, assetTv keeps its layout text.
                if (!Utils.isEmpty(billInfo.assetId) && assets != null) {
                    AssetInfo foundAsset = null;
                    for (int i = 0; i < assets.size(); i++) {
                        if (assets.get(i).assetId.equals(billInfo.assetId)) {
                            foundAsset = assets.get(i);
                            asset = foundAsset;
                            break;
                        }
                    }
                    if (foundAsset != null) {
                        defAssetTv.setText(foundAsset.assetName);
                    }

                }

                // With no assets a toast is shown. Otherwise the list is rebuilt, the hide is
                // cancelled so the panel stays open while choosing, and the asset section replaces
                // the category section.
                otherTv.setOnClickListener(v -> {
                    if (assets == null || assets.isEmpty()) {
                        Toast.makeText(app, "本地未同步改资产，可以更新账户列表或者修改账户", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    loadAssetItems(assets, billInfo.billId, assetsListLl, new ClickItemAssetCallBack() {
                        @Override
                        public void clickItemAsset(AssetInfo assetInfo) {
                            defAssetTv.setText(assetInfo.assetName);
                        }
                    });
                    handler.removeCallbacks(run);
                    otherInfoView.setVisibility(View.VISIBLE);
                    assetLl.setVisibility(View.VISIBLE);
                    classifyLl.setVisibility(View.GONE);
                });
                // Header of the panel: closes it, shows the card again and restarts a 3-second
                // hide.
                view.findViewById(R.id.other_top).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        otherInfoView.setVisibility(View.GONE);
                        notificationLl.setVisibility(View.VISIBLE);
                        handler.postDelayed(run, 3000);
                    }
                });
                // Opens the category picker from the JSON in files/category_data/classifyDataName.
                // A missing file or empty content shows a toast and leaves the panel closed.
                // getFileContent returns "" on a read error, which reaches the same toast.
                view.findViewById(R.id.classify_header_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File classifyDataFile = new File(app.getFilesDir(), "category_data/" + classifyDataName);
                        if (!classifyDataFile.exists()) {
                            Toast.makeText(app, "没有获取到分类数据，请打开app初始化分类数据", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String dataStr = getFileContent(classifyDataFile);
                        if (Utils.isEmpty(dataStr)) {
                            Toast.makeText(app, "没有获取到分类数据，请打开app初始化分类数据", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ClassifyView classifyView = view.findViewById(R.id.classify_view);
                        classifyView.initView(dataStr);
                        // Preselects the bill's current category in the picker.
                        classifyView.setSelectedClassifyId(billInfo.categoryId);
                        classifyView.setSelectedCallBack(new SelectedClassifyCallBack() {
                            @Override
                            public void selectedData(ClassifyInfo classify) {
                                Map<String, Object> datas = new HashMap<>();
                                datas.put("classifyInfo", new Gson().toJson(classify));
                                datas.put("billId", billInfo.billId);
                                String billCategoryType = billInfo.categoryType;
                                // A null bill type is treated as "", so it differs from any
                                // non-empty category type.
                                if (billCategoryType == null) billCategoryType = "";
                                // When the type changes, the sign of amount follows it: "12.50"
                                // becomes "-12.50" for payOut, and "-12.50" becomes "12.50" for
                                // payIn. Any other type leaves amount as it is.
                                if (!billCategoryType.equals(classify.categoryType)) {
                                    if ("payOut".equals(classify.categoryType)) {
                                        billInfo.amount = "-" + billInfo.amount.replace("-", "");
                                    } else if ("payIn".equals(classify.categoryType)) {
                                        billInfo.amount = billInfo.amount.replace("-", "");
                                    }
                                    amountTv.setText(billInfo.amount + "元");
                                }
                                // The amount sent is the possibly adjusted value, whether or not
                                // the type changed.
                                datas.put("amount", billInfo.amount);
                                // billInfo is updated in place so that a second pick compares
                                // against the newly chosen type.
                                billInfo.categoryImgUrl = classify.categoryImgUrl;
                                billInfo.categoryId = classify.categoryId;
                                billInfo.categoryName = classify.categoryName;
                                billInfo.categoryType = classify.categoryType;


                                categoryTv.setText(classify.categoryName);
                                setImage(classify.categoryImgUrl, classifyImg);
                                // Flutter receives the category as JSON, plus billId and amount,
                                // then the panel closes and a 3-second hide starts.
                                methodChannel.invokeMethod("chooseClassify", datas);
                                otherInfoView.setVisibility(View.GONE);
                                notificationLl.setVisibility(View.VISIBLE);
                                handler.postDelayed(run, 3000);
                            }
                        });
                        handler.removeCallbacks(run);
                        otherInfoView.setVisibility(View.VISIBLE);
                        assetLl.setVisibility(View.GONE);
                        classifyLl.setVisibility(View.VISIBLE);
                    }
                });
                // Opens the bill's detail, following the same foreground rule as the tip, and then
                // dismisses the overlay.
                view.findViewById(R.id.bill_info).setOnClickListener(v -> {
                    if (MainActivity.isResume) {
                        Map<String, Object> datas = new HashMap<>();
                        datas.put("billId", billInfo.billId);
                        methodChannel.invokeMethod("openBillDetail", datas);
                    } else {
                        Intent intent = new Intent(app, MainActivity.class);
                        intent.putExtra("action", "openBillDetail");
                        intent.putExtra("billId", billInfo.billId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);
                    }
                    if (view != null && view.getParent() != null) {
                        handler.removeCallbacks(run);
                        windowManager.removeView(view);
                    }
                });
                // Cancels the timer, removes the overlay, then asks Flutter to delete the bill by
                // billId.
                view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Object> datas = new HashMap<>();
                        datas.put("billId", billInfo.billId);
                        handler.removeCallbacks(run);
                        if (view != null && view.getParent() != null) {
                            windowManager.removeView(view);
                        }
                        methodChannel.invokeMethod("removeBill", datas);
                    }
                });
            }
            ((MyView) view.findViewById(R.id.container)).setCallBack(new TouchOutCallback() {
                @Override
                public void onTouchOut() {
                    handler.removeCallbacks(run);
                    if (view != null && view.getParent() != null) {
                        windowManager.removeView(view);
                    }
                }
            });
            // Reached only when setup succeeded; the overlay hides after 5 seconds unless a panel
            // cancels the hide.
            handler.postDelayed(run, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            // If addView succeeded before the failure, this removes the partly built overlay after
            // 3 seconds.
            handler.postDelayed(run, 3000);
        }
    }

    /**
     * http paths load through Glide. Other paths are resolved inside the Flutter bundle, with
     * every "png" in the path rewritten to "svg" (for example "icons/food.png" becomes
     * "icons/food.svg"), and are decoded as SVG.
     */
    void setImage(String imgPath, ImageView imageView) {
        if (imgPath.startsWith("http")) {
            Glide.with(application).load(imgPath).into(imageView);
        } else {
            if (imgPath.endsWith("png")) {
                imgPath = imgPath.replaceAll("png", "svg");
            }
            decodeImg(imageView, FlutterMain.findAppBundlePath() + "/" + imgPath);
        }
    }

    private void loadAssetItems(List<AssetInfo> assets, String billId, LinearLayout assetsListLl, ClickItemAssetCallBack clickItemAssetCallBack) {
        // Clears earlier rows so that reopening the panel does not duplicate them; one row is
        // inflated per asset.
        assetsListLl.removeAllViews();
        for (AssetInfo assetInfo : assets) {
            View item = LayoutInflater.from(application).inflate(R.layout.asset_item, null);
            View assetItem = item.findViewById(R.id.assetItem);
            if (asset != null) {
                if (assetInfo.assetId == asset.assetId) {
                    assetItem.setBackgroundResource(R.drawable.selected_assets_bg);
                }
            }
            // A row click updates the shown asset through the callback, tells Flutter
            // "chooseAsset" with assetId and billId, closes the panel, restarts a 3-second hide
            // and records the choice for the next highlight.
            item.setOnClickListener(v -> {
                Map<String, Object> datas = new HashMap<>();
                datas.put("assetId", assetInfo.assetId);
                datas.put("billId", billId);
                clickItemAssetCallBack.clickItemAsset(assetInfo);
                methodChannel.invokeMethod("chooseAsset", datas);
                otherInfoView.setVisibility(View.GONE);
                notificationLl.setVisibility(View.VISIBLE);
                handler.postDelayed(run, 3000);
                this.asset = assetInfo;
            });
            ImageView iconImg = item.findViewById(R.id.assetImg);
            TextView nameTv = item.findViewById(R.id.assetName);
            TextView amountTv = item.findViewById(R.id.priceAmount);
            nameTv.setText(assetInfo.assetName);
            amountTv.setText(assetInfo.remainAccount);
            //设置图标
            if (assetInfo.assetIcon.startsWith("http")) {
                Glide.with(application).load(assetInfo.assetIcon).into(iconImg);
            } else {
                decodeImg(iconImg, FlutterMain.findAppBundlePath() + "/" + assetInfo.assetIcon);
            }
            assetsListLl.addView(item);
        }
    }

    /**
     * The file is read and recoloured on a background task, then parsed and set on the handler's
     * thread. assetPath is opened through AssetManager.
     */
    private void decodeImg(ImageView imageView, String assetPath) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // 从assets中加载SVG文件
                    String svgContent = com.example.account_book.utils.Utils.inputStreamToString(application.getAssets().open(assetPath));
                    // Colours written by Flutter's shared_preferences plugin, which prefixes keys
                    // with "flutter."; -1 marks a colour that was never set.
                    SharedPreferences prefs = imageView.getContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_MULTI_PROCESS);
                    long classifyIconColor = prefs.getLong("flutter.classifyIconColor", -1L); // 默认值，如果不存在的话
                    long classifyIconBorderColor = prefs.getLong("flutter.classifyIconBorderColor", -1L); // 默认值，如果不存在的话
                    if (classifyIconColor != -1L) {//有自定义颜色
                        // An ARGB value written as 8 hex digits: 0xFF336699 gives "ff336699", so
                        // alpha is 255/255.0 = 1.0 and "336699" replaces the fixed color strings.
                        String icStr = String.format("%08x", classifyIconColor);
                        double strokeOpacity = Integer.parseInt(icStr.substring(0, 2), 16) / 255.0;
                        icStr = icStr.substring(2);
                        // Each occurrence of the two fixed colour strings becomes the chosen RGB,
                        // and fully opaque gradient stops take the chosen alpha.
                        svgContent = svgContent.replaceAll("D2FA20", icStr).replaceAll("A2F310", icStr).replaceAll("stop-opacity=\"1\"", "stop-opacity=\"" + strokeOpacity + "\"");
                    }
                    if (classifyIconBorderColor != -1L) {//有自定义颜色
                        // Same steps for the border colour; its alpha goes to every fill-opacity
                        // and stroke-opacity equal to 1.
                        String icBorderStr = String.format("%08x", classifyIconBorderColor);
                        double fillOpacity = Integer.parseInt(icBorderStr.substring(0, 2), 16) / 255.0;
                        icBorderStr = icBorderStr.substring(2);
                        svgContent = svgContent.replaceAll("192127", icBorderStr)
                                .replaceAll("fill-opacity=\"1\"", "fill-opacity=\"" + fillOpacity + "\"")
                                .replaceAll("stroke-opacity=\"1\"", "stroke-opacity=\"" + fillOpacity + "\"");
                    }
                    InputStream inputStream = com.example.account_book.utils.Utils.stringToInputStream(svgContent);
                    // Parsing and setImageDrawable run on the handler's thread, using the stream
                    // built in the background.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 将SVG文件解析为Drawable对象
                            SVG svg = null;
                            try {
                                svg = SVG.getFromInputStream(inputStream);
                            } catch (SVGParseException e) {
                                e.printStackTrace();
                            }
                            if (svg != null) {
                                Picture picture = svg.renderToPicture();
                                Drawable drawable = new PictureDrawable(picture);

                                // 设置ImageView的图片
                                imageView.setImageDrawable(drawable);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A missing asset or a read error is logged and the image stays unchanged.
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();

    }


    /**
     * Joins lines with "\n", so non-empty content always ends with a newline. On IOException it
     * returns whatever was read, possibly "".
     */
    String getFileContent(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n"); // 将读取到的每一行添加到 content 中，并添加换行符
            }
        } catch (IOException e) {
            e.printStackTrace(); // 处理文件读取错误
        }
        return content.toString();
    }
}
