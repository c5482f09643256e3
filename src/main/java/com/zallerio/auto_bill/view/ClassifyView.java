/*
 * Two-tab category picker: initView parses the JSON into out and in lists, shows the out list
 * through a single ClassifyAdapter, and wires the tab labels, which swap the adapter's list and
 * the selected parent remembered for that tab. setSelectedClassifyId then finds the parent of a
 * preselected child and either marks it on the out tab or switches to the in tab. initView must
 * run before either setter, since both use the adapter it creates.
 */
package com.zallerio.auto_bill.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zallerio.auto_bill.R;
import com.zallerio.auto_bill.model.ClassifyDatasListInfo;
import com.zallerio.auto_bill.model.ClassifyInfo;

import java.util.List;

public class ClassifyView extends LinearLayout {
    TextView outTv;
    TextView inTv;
    SelectedClassifyCallBack callBack;
    ClassifyDatasListInfo info;
    /**
     * 0 while the out list is shown, 1 for the in list.
     */
    int tab = 0;
    ClassifySubAdapter subAdapter;
    String selectedId;
    ClassifyAdapter adapter;
    /**
     * Selected parent remembered per tab and restored when switching back.
     */
    ClassifyInfo outParent;
    ClassifyInfo inParent;


    public ClassifyView(Context context) {
        super(context);
    }

    public ClassifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Also passed to the adapter, which initView built before any callback was set here.
     */
    void setSelectedCallBack(SelectedClassifyCallBack callBack) {
        this.callBack = callBack;
        adapter.setCallBack(callBack);
    }

    void setSelectedClassifyId(String id){
        this.selectedId =id;
        adapter.setSelectedId(id);
        // Scans each out parent's children for the id and records the parent holding it.
        for(int i=0;i<info.out.size();i++){
            List<ClassifyInfo> child = info.out.get(i).children;
            if(child!=null&&!child.isEmpty()){
                for(int j=0;j<child.size();j++){
                    if(selectedId.equals(child.get(j).categoryId)){
                        outParent = info.out.get(i);
                        break;
                    }
                }
            }
        }
        // The in lists are searched only while outParent is still null.
        if(outParent==null){
            for(int i=0;i<info.in.size();i++){
                List<ClassifyInfo> child = info.in.get(i).children;
                if(child!=null&&!child.isEmpty()){
                    for(int j=0;j<child.size();j++){
                        if(selectedId.equals(child.get(j).categoryId)){
                            inParent = info.in.get(i);
                            break;
                        }
                    }
                }
            }
        }
        // An out match is marked on the current list; an in match goes through the tab click, so
        // the list and parent are swapped just as a user tap would.
        if(outParent!=null){
            adapter.setSelectedParentId(outParent.categoryId);
        }else {
            if(inParent!=null){
                inTv.performClick();
            }
        }


    }


    void initView(String json) {
        Gson gson = new Gson();
        // Parsed before inflating; info.out and info.in are read from here on.
        info = gson.fromJson(json, ClassifyDatasListInfo.class);
        // Inflated into this view itself, so root is this LinearLayout.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.classify_view, this);
        outTv = root.findViewById(R.id.out_tv);
        inTv = root.findViewById(R.id.in_tv);
        ListView listView = root.findViewById(R.id.ll_container);
        listView.setDividerHeight(0);
        // Starts on the out list; the setters pass selectedId and callBack to the adapter
        // afterwards.
        adapter = new ClassifyAdapter(info.out, getContext(),selectedId);
        adapter.setCallBack(callBack);
        adapter.setParentCallBack(new SelectedParentClassifyCallBack() {
            @Override
            public void selectedData(ClassifyInfo info) {
                outParent = info;
            }
        });
        listView.setAdapter(adapter);
        outTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored when the tab is already active, so the list is not reloaded.
                if (tab == 0) return;
                // The active label takes the first color and bold text, the other label the second
                // color.
                outTv.setTextColor(Color.parseColor("#ff192127"));
                outTv.getPaint().setFakeBoldText(true);
                inTv.setTextColor(Color.parseColor("#ff64748B"));
                inTv.getPaint().setFakeBoldText(false);
                tab = 0;
                // Restores the out tab's remembered parent, or an empty id if none, then swaps the
                // rows to the out list.
                adapter.setSelectedParentId(outParent==null?"":outParent.categoryId);
                adapter. upDate(info.out);
                // Swapped so later tile taps update outParent rather than inParent.
                adapter.setParentCallBack(new SelectedParentClassifyCallBack() {
                    @Override
                    public void selectedData(ClassifyInfo info) {
                        outParent = info;
                    }
                });

            }
        });
        inTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tab == 1) return;
                outTv.setTextColor(Color.parseColor("#ff64748B"));
                outTv.getPaint().setFakeBoldText(false);
                inTv.setTextColor(Color.parseColor("#ff192127"));
                inTv.getPaint().setFakeBoldText(true);
                tab = 1;
                // Same steps for the in tab, with inParent as the remembered parent.
                adapter.setSelectedParentId(inParent==null?"":inParent.categoryId);
                adapter.upDate(info.in);
                // Tile taps now update inParent.
                adapter.setParentCallBack(new SelectedParentClassifyCallBack() {
                    @Override
                    public void selectedData(ClassifyInfo info) {
                        inParent = info;
                    }
                });
            }
        });


    }
}
