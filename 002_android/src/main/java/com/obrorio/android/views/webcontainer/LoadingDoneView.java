/*
 * Builds a small view tree in code: a padded root RelativeLayout holding a top bar with a "Done"
 * button, which calls the listener's onDone when clicked. A progress bar is created once up front
 * but joins the root only when showProgress is called, and hideProgress takes it out again.
 * getView hands out the root, so callers see these changes live.
 */
package com.obrorio.android.views.webcontainer;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public final class LoadingDoneView extends WebContainerView2
{
    private RelativeLayout rootLayout;
    private Button doneButton;

    private ProgressBar progressBar;

    /**
     * The constructor is private, so only code inside this class can create instances.
     */
    private LoadingDoneView(Context context)
    {
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setPadding(3, 3, 3, 3);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout topBarLayout = new RelativeLayout(context);
        topBarLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        topBarLayout.setPadding(3, 3, 3, 3);
        topBarLayout.setGravity(Gravity.LEFT);

        doneButton = new Button(context);
        doneButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The listener is read when the click happens, not when the view is built, so it
                // must be non-null by the time the user taps Done.
                listener.onDone();
            }
        });
        topBarLayout.addView(doneButton);
        rootLayout.addView(topBarLayout);

        // The bar is kept in a field but not added here, so the view starts with no spinner.
        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public View getView()
    {
        return rootLayout;
    }

    @Override
    public void showProgress()
    {
        // Android rejects adding a view that already has a parent, so the bar is detached first;
        // repeated calls therefore move it rather than adding a second copy.
        if(progressBar.getParent() != null)
        {
            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
        }
        rootLayout.addView(progressBar);
    }

    @Override
    public void hideProgress()
    {
        // Only the root is searched, matching where showProgress puts the bar.
        rootLayout.removeView(progressBar);
    }

    @Override
    public void setTitle(String title)
    {
    }

    @Override
    public void setMessage(String message)
    {
    }

    @Override
    public void setError(String error)
    {
    }

    @Override
    public void loadUrl(String url)
    {
       throw new RuntimeException("not implemented");
    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void handleRequest(ViewState currentState, ViewRequest request, String message)
    {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void handleAction(ViewState state, ViewListener listener)
    {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void saveState(Bundle outState)
    {
        throw new RuntimeException("not implemented");
    }

}
