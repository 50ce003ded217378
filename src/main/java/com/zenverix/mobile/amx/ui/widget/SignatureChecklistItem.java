/*
 * A checklist row for capturing a signature. Tapping it starts SignatureAction for the item
 * identity and marks an edit in progress. When the window next regains focus, each task's
 * completion is re-read from the manifest. When a stop already has a signature, a small
 * SignatureView preview is supplied as an additional view.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.actions.SignatureAction;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Task;

import java.util.ArrayList;
import java.util.List;

public class SignatureChecklistItem extends IChecklistView.ChecklistItem
{
    private final QuantityItemIdentity _itemIdentity;

    /**
     * onClick sets this flag, and the next focus gain clears it, so completion is refreshed once
     * per edit.
     */
    private boolean _editingSignature = false;


    public SignatureChecklistItem(Context context, List<Task> tasks, QuantityItemIdentity itemIdentity)
    {
        super(context, tasks);

        _itemIdentity = itemIdentity;
    }

    public SignatureChecklistItem(Context context, Task signatureTask, QuantityItemIdentity itemIdentity)
    {
        super(context, signatureTask);

        _itemIdentity = itemIdentity;
    }

    @Override
    public String getName()
    {
        return getContext().getString(R.string.signature);
    }

    @Override
    public List<View> getAdditionalViews()
    {
        // This method does not repeat the detail-level checks from hasAdditionalViews. It returns
        // null when no signature has been captured.
        Signature signature = new ManifestProvider().getSignature(_itemIdentity.getInternalStopId());

        if (signature != null && signature.hasSignature())
        {
            List<View> additionalViews = new ArrayList<>();

            SignatureView signatureView = new SignatureView(getContext(), null);

            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // The height is 100 dp converted to pixels and rounded. At density 2.0 that gives
            // 200.5, which becomes 200. The width is half the screen width.
            int height = (int) ((100 * displayMetrics.density) + 0.5f);
            int width = displayMetrics.widthPixels / 2;

            signatureView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            signatureView.setSignatureData(signature.getSignatureStrokeData());
            additionalViews.add(signatureView);

            return additionalViews;
        }

        return null;
    }

    @Override
    public boolean hasAdditionalViews()
    {
        // The current implementation supports single signatures (tied to a stop) but not quantity-based signatures.
        if (_itemIdentity != null &&
                _itemIdentity.getDetailLevel() == DetailLevel.Stop &&
                _itemIdentity.getChildrenIdentities().size() <= 0)
        {
            Signature signature = new ManifestProvider().getSignature(_itemIdentity.getInternalStopId());

            if (signature != null && signature.hasSignature())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick()
    {
        new SignatureAction(getContext(), _itemIdentity).onClick();
        _editingSignature = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus comes back after the signature screen closes, which is when the stored completion
        // may have changed.
        if (hasFocus && _editingSignature)
        {
            _editingSignature = false;
            updateCompletionStatus();
        }
    }

    @Override
    public void updateCompletionStatus()
    {
        ManifestProvider provider = new ManifestProvider();

        // _tasks comes from the base class. notifyItemChanged fires once for each task whose flag
        // changed, so it may fire several times in one call.
        for (Task task : _tasks)
        {
            boolean isComplete = provider.getTaskIsComplete(task.getKey());

            if (task.isComplete() != isComplete)
            {
                task.setIsComplete(isComplete);
                notifyItemChanged();
            }
        }
    }

    @Override
    public void updateRequiredStatus()
    {
    }
}
