/*
 * Builds a horizontal row of BOX_COUNT one-digit fields of equal width. Typing a digit moves focus
 * to the next box and checks whether all boxes are filled. Only then is the joined code passed to
 * the listener.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A row of one-digit boxes; the listener gets the code once every box is filled.
 */
public class VerificationCodeInput extends LinearLayout {
	public static final int BOX_COUNT = 6;

	public interface Listener {
		void onComplete(String content);
	}

	private Listener listener;
	private final EditText[] boxes = new EditText[BOX_COUNT];

	public VerificationCodeInput(Context context) {
		super(context);
		init();
	}

	public VerificationCodeInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		for (int i = 0; i < BOX_COUNT; i++) {
			final int index = i;
			EditText box = new EditText(getContext());
			box.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The length filter keeps each box to one character, so a full row yields exactly
			// BOX_COUNT characters.
			box.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
			box.setGravity(Gravity.CENTER);
			box.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// Clearing a box, including through onKeyDelete, triggers this with empty text
					// and returns here, so focus does not move and completion is not checked.
					if (s.length() == 0) {
						return;
					}
					if (index + 1 < BOX_COUNT) {
						boxes[index + 1].requestFocus();
					}
					checkComplete();
				}
			});
			boxes[i] = box;
			addView(box, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setOnCompleteListener(Listener listener) {
		this.listener = listener;
	}

	private void checkComplete() {
		StringBuilder sb = new StringBuilder();
		for (EditText box : boxes) {
			if (box.getText().length() == 0) {
				// Stops at the first empty box, so with boxes 1,2,3,_,5,6 nothing is sent.
				return;
			}
			sb.append(box.getText());
		}
		// Without a listener a full row is ignored.
		if (listener != null) {
			listener.onComplete(sb.toString());
		}
	}

	/** Clears every box and puts the cursor back in the first. */
	public void onKeyDelete() {
		for (EditText box : boxes) {
			box.setText("");
		}
		boxes[0].requestFocus();
	}
}
