// Stand-in for Spyglass's MentionsEditText (com.linkedin.android.spyglass.ui): an EditText into which a mention can be inserted.
package com.linkedin.android.spyglass.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.linkedin.android.spyglass.mentions.Mentionable;

public class MentionsEditText extends EditText {

    public MentionsEditText(Context context) {
        super(context);
    }

    public MentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MentionsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Replaces the word being typed before the cursor (such as "@Cha") with the mention's full text. */
    public void insertMention(Mentionable mention) {
        Editable text = getText();
        int end = Math.max(getSelectionStart(), 0);
        int start = end;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        String mentionText = mention.getTextForDisplayMode(Mentionable.MentionDisplayMode.FULL);
        text.replace(start, end, mentionText);
        setSelection(start + mentionText.length());
    }
}
