/*
 * Builds one editable line with a remove button to its right, laid out as a horizontal row. The
 * row never removes itself. A press on the button is passed to the OnRemoveThisListener, and the
 * owner that set that listener takes the row out of its layout.
 */
package com.welnetia.surootcommand;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;

public class RemovableEditText extends LinearLayout implements View.OnClickListener {
   
   /**
    * Single-line text field with no suggestions; callers reach it through getEditText to read or
    * fill the line.
    */
   private EditText editText;
   private OnRemoveThisListener removeThisListener;

   public RemovableEditText(Context context) {

      super(context);

      setOrientation(LinearLayout.HORIZONTAL);

      editText = new EditText(context);
      editText.setSingleLine(true);
      editText.setTypeface(Typeface.create("Courier New", Typeface.NORMAL));
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);

      ImageButton imageButton = new ImageButton(context);
      imageButton.setOnClickListener(this);
      imageButton.setImageResource(R.drawable.ic_action_remove);

      // The text takes weight 1.0 within the row, while the button below is given a fixed width of
      // 150 pixels.
      TableLayout.LayoutParams textLayout = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);

      TableLayout.LayoutParams imgLayout = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
      imgLayout.width = 150;

      editText.setLayoutParams(textLayout);
      imageButton.setLayoutParams(imgLayout);

      addView(editText);
      addView(imageButton);
   }

   @Override
   public void onClick(View v) {

      // setOnRemoveThisListener must have been called before the button can be pressed.
      removeThisListener.onRemove();
   }

   public interface OnRemoveThisListener {
      public void onRemove();
   }

   public EditText getEditText() {

      return editText;
   }

   public void setOnRemoveThisListener(OnRemoveThisListener l) {

      removeThisListener = l;
   }
}
