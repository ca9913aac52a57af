/*
 * Shows a commenter's name and comment text from custom_comment_view in the app font, and reports
 * taps on the whole row to one listener. setListener must be called before the row can be tapped,
 * because the tap handler calls the listener with no null check.
 */
package controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.G;

import me.axbox.app.R;

@SuppressLint("NewApi")
public class CustomCommentView extends LinearLayout {
	private CommentClickListener clickListener;
	private TextView nameView, commentView;
	
	public CustomCommentView(Context context) {
		super(context);
		init(context);
	}
	
	public CustomCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_comment_view, this, true);
		
		LinearLayout layHolder = (LinearLayout) view.findViewById(R.id.layHolder);
		nameView = (TextView) view.findViewById(R.id.txtName);
		commentView = (TextView) view.findViewById(R.id.txtComment);
		
		// Sends the whole inflated view to G.overrideFonts, so both text views get "iran_sans".
		G.overrideFonts(context, view, "iran_sans");
		
		layHolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The handler is attached only to layHolder, so the tapped view is that
				// LinearLayout and the cast and id check pass.
				LinearLayout layoutView = (LinearLayout) view;
				
				if (layoutView.getId() == R.id.layHolder)
					clickListener.onCommentClickListener();
			}
		});
	}

	/**
	 * Replaces any earlier listener; passing null makes later taps throw.
	 */
	public void setListener(CommentClickListener listener) {
		this.clickListener = listener;
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setComment(String comment) {
		commentView.setText(comment);
	}

	//======================================================== interface

	public interface CommentClickListener {
		void onCommentClickListener();
	}
}
