package com.zenverix.mobile.amx;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DataWedgeDuplicateCorrector {
    /**
     * Time after attaching during which a duplicated copy of the scanned text is removed from the control.
     */
    private static final int CORRECTION_WINDOW_MS = 150;

    private TextWatcher _watcher;
    private EditText _watcherTarget;

    public void detach() {
        if (_watcher != null && _watcherTarget != null)
            _watcherTarget.removeTextChangedListener(_watcher);

        _watcher = null;
        _watcherTarget = null;
    }

    /**
     * Attach to the provided control, watching for signs that it's receiving the bulk of text from
     * a DataWedge scan.
     */
    public void attach(EditText et, String data) {
        // Dropping any earlier watcher first keeps at most one watcher attached, so a new scan
        // replaces the old one's correction.
        detach();

        // With empty data nothing is watched, and any previous watcher has already been removed.
        if (data.isEmpty())
            return;

        _watcherTarget = et;
        _watcher = new TextWatcher() {
            private boolean _correcting = false;

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting text inside afterTextChanged fires afterTextChanged again; this flag
                // stops that nested call from correcting a second time.
                if (_correcting)
                    return;

                _correcting = true;
                try {
                    correctDuplicate(s, data);
                } finally {
                    _correcting = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        et.addTextChangedListener(_watcher);

        Handler handler = new Handler(Looper.getMainLooper());
        // The delayed removal targets this exact watcher. If attach ran again meanwhile, _watcher
        // no longer matches and the newer watcher's state is left in place.
        TextWatcher thisWatcher = _watcher;
        handler.postDelayed(() -> {
            et.removeTextChangedListener(thisWatcher);
            if (_watcher == thisWatcher)
                detach();
        }, CORRECTION_WINDOW_MS);
    }

    public static void correctDuplicate(Editable editable, String data) {
        String currentText = editable.toString();
        // Only correct if the text begins with the scanned data and has more after it
        if (currentText.startsWith(data) && currentText.length() > data.length()) {
            String rest = currentText.substring(data.length());

            // If the remaining text starts with the same data, duplicate entry occurred
            if (rest.startsWith(data)) {
                // Only the second copy is removed: data "AB" with text "ABABX" deletes [2,4) and
                // leaves "ABX", while "ABABAB" becomes "ABAB".
                editable.delete(data.length(), data.length() * 2);
            }
        }
    }
}
