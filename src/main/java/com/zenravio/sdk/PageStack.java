/*
 * Keeps a stack of page views inside one Activity and shows one page at a time by changing
 * visibility. Pages are pushed, popped or brought to the front. Each time a page is shown, the
 * views registered as hidden are set to GONE first. Both lists are static, so they outlive the
 * singleton until reset clears them. The Activity from the first getInstance call is the one
 * finished when popping would empty the stack.
 */
package com.zenravio.sdk;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageStack {
    private static PageStack instance;
    private static final String TAG = PageStack.class.getSimpleName();
    private static List<View> viewStack;
    /**
     * Unlike viewStack, this list is not wrapped in a synchronized list.
     */
    private static List<View> hiddenViews;
    private Activity activity;

    static{
        viewStack = Collections.synchronizedList(new ArrayList<View>());
        hiddenViews = new ArrayList<>();
    }

    /**
     * The activity argument is used only when no instance exists yet; later calls ignore it until
     * reset.
     */
    public static synchronized PageStack getInstance(Activity activity){
        if(instance == null) {
            instance = new PageStack(activity);
        }

        return instance;
    }

    private PageStack(Activity host) {
        this.activity = host;
    }

    /**
     * Only views added through registerHiddenView are hidden, so a page in viewStack that was
     * never registered stays visible after another page is pushed.
     */
    public void hideAll(){
        for(View v: hiddenViews){
            v.setVisibility(View.GONE);
        }
    }

    public void push(View v){
        viewStack.add(v);
        hideAll();
        v.setVisibility(View.VISIBLE);
    }

    public View findViewByClass(Class cls){
        for(View v: hiddenViews){
            // Matches on simple class name, so classes with the same name in different packages
            // count as equal.
            if(v.getClass().getSimpleName().equals(cls.getSimpleName())){
                return v;
            }
        }

        return null;
    }

    /**
     * 如果在栈中则清空顶层到当前页面，如果不在栈中则入栈
     */
    public void bringToFront(View v){
        // For example, with stack [A, B, C, D] and v = B, idx is 1, so D and then C are popped,
        // leaving [A, B].
        int idx = viewStack.indexOf(v);

        if(idx>=0){
            for(int i=viewStack.size()-1;i>idx;i--){
                popView(viewStack.get(i));
            }
            v.setVisibility(View.VISIBLE);
        }else{
            push(v);
        }
    }

    public void pop(){
        // With one page left, popping finishes the Activity and leaves the last page in the stack.
        if(viewStack.size()>1){
            int i = viewStack.size() - 1;
            View v= viewStack.get(i);
            popView(v);
            // 切换到上一页
            resumeTop();
        }else{
            if (this.activity != null) {
                this.activity.finish();
            }
        }
    }

    /**
     * 切换到上一页
     */
    public void resumeTop(){
        hideAll();
        if(!viewStack.isEmpty()){
            View prev = viewStack.get(viewStack.size() - 1);
            prev.setVisibility(View.VISIBLE);
        }else{
            if (this.activity != null) {
                this.activity.finish();
            }
        }
    }

    public void popView(View v){
        // 移除当前页
        viewStack.remove(v);
        v.setVisibility(View.GONE);
    }

    /**
     * Static because it reads only the static stack.
     */
    public static boolean isRootOnly(){
        return viewStack.size()==1;
    }

    public void registerHiddenView(View v){
        hiddenViews.add(v);
    }

    public void reset() {
        viewStack.clear();
        hiddenViews.clear();
        // The next getInstance builds a new instance and takes the Activity passed to that call.
        instance = null;
    }
}
