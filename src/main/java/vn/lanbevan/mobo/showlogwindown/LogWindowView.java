/*
 * Builds the log panel shown by ShowLogService. It inflates the panel layout, looks up its clear
 * and close buttons and its message list, and wraps the result in a FrameLayout. The service adds
 * that wrapper, mParentView, to the window manager and attaches its drag handler to it, rather
 * than this View.
 */
package vn.lanbevan.mobo.showlogwindown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.util.ResourceHelper;

public class LogWindowView extends View implements View.OnClickListener {
    public final ViewGroup mParentView;
    private final ViewGroup layoutRoot;
    private Button clearButton;
    private Button closeButton;
    private LinearLayout logContainer;

    public LogWindowView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's root gets no layout params from a
        // container; the FrameLayout added next holds it.
        layoutRoot = (LinearLayout) inflater.inflate(ResourceHelper.getLayoutId("sdk_mobo_show_log_windown"),
                null);
        mParentView = new FrameLayout(context);
        mParentView.addView(layoutRoot);
        initView();
        setupListeners();
    }

    private void initView() {
        clearButton = (Button) layoutRoot.findViewById(ResourceHelper.getIdId("btn_show_log_clear"));
        closeButton = (Button) layoutRoot.findViewById(ResourceHelper.getIdId("btn_show_log_close"));
        logContainer = (LinearLayout) layoutRoot
                .findViewById(ResourceHelper.getIdId("layout_content_message"));
    }

    private void setupListeners() {
        clearButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Each line is inserted at index 0, so the newest is on top. For example, after appendLog("a")
     * and then appendLog("b"), "***  b" shows above "***  a". The TextView is created with the SDK
     * activity as its context, so that activity must be set.
     */
    public void appendLog(String log) {
        TextView textView = new TextView(MoboSDK.getInstance().getActivity());
        textView.setText("***  " + log);
        logContainer.addView(textView, 0);
    }

    @Override
    public void onClick(View v) {
        // Clear only empties the on-screen list. Close goes through LogWindowManager, which stops
        // the service and clears its intent, so later sendLogMessage calls stop broadcasting.
        if (v == clearButton) {
            logContainer.removeAllViews();
        } else if (v == closeButton) {
            LogWindowManager.getInstance().stopLogService();
        }
    }
}
