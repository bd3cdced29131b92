/*
 * Builds an anchored popup menu. The constructor inflates a horizontal or vertical layout and
 * makes it the window content. The add methods append rows to the track container, and showAt
 * measures the content, places the window beside the anchor, points an arrow at it, picks an
 * animation and shows the window. A row click calls that kind's listener with the row's position
 * and id, then dismisses the popup unless that item is marked selected.
 */
package com.galmetor.sds.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galmetor.sds.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup with a pointer arrow that holds action rows and seek-bar rows in one track container. Both
 * kinds share the same itemIndex and childIndex counters; a row's position counts only the rows of
 * its own kind.
 */
public class QuickPopup extends BasePopup {
	public static final int HORIZONTAL = 0;
	/**
	 * The only animation style applyAnimation handles, and the one the constructor sets.
	 */
	public static final int ANIM_AUTO = 5;

	public static interface OnItemSelectedListener {
		public void onItemSelected(QuickPopup source, int pos, int actionId);
	}

	private View root;

	private LayoutInflater inflater;
	private ViewGroup trackContainer;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private ScrollView scroller;

	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private List<SeekBarItem> seekBarItems = new ArrayList<SeekBarItem>();
	/**
	 * A click on a seek-bar row calls this only when it is non-null.
	 */
	private OnItemSelectedListener seekBarListener;
	private OnItemSelectedListener actionListener;

	private int orientation;

	/**
	 * Each new row is inserted at this index, so rows keep their adding order ahead of any
	 * children the layout already has in the track container.
	 */
	private int childIndex;
	private int itemIndex;
	private int animationStyle;

	/**
	 * Measured on the first showAt and then reused, so rows added after the first show do not
	 * change the horizontal placement.
	 */
	private int cachedWidth = 0;

	/**
	 * Constructor.
	 * 
	 * @param c
	 *            Context
	 * @param _orientation
	 *            Layout orientation, can be vertical or horizontal
	 */
	public QuickPopup(Context c, int _orientation) {
		super(c);

		orientation = _orientation;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (orientation == HORIZONTAL) {
			setLayout(R.layout.popup_horizontal);
		} else {
			setLayout(R.layout.popup_vertical);
		}

		animationStyle = ANIM_AUTO;
		itemIndex = 0;
	}

	public QuickPopup(Context c) {
		this(c, HORIZONTAL);
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public SeekBarItem getSeekBarItem(int index) {
		return seekBarItems.get(index);
	}

	/**
	 * The content view is replaced, and the arrow, scroller and track views are looked up again
	 * from the new layout, so rows added before this call are not in it.
	 */
	public void setLayout(int id) {
		root = inflater.inflate(id, null);
		trackContainer = (ViewGroup) root.findViewById(R.id.tracks);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		scroller = (ScrollView) root.findViewById(R.id.scroller);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	public void setActionListener(OnItemSelectedListener listener) {
		actionListener = listener;
	}

	public void addActionItem(ActionItem item) {
		actionItems.add(item);

		String title = item.getTitle();
		ImageView icon = item.getIcon();
		View container;

		container = inflater
				.inflate(R.layout.action_item_horizontal, null);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (icon != null) {
			img.setImageDrawable(icon.getDrawable());
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}

		// Captured per row so its listener reports the row's index among the action items, the
		// index getActionItem takes.
		final int position = actionItems.size() - 1;
		final int actionId = item.getActionId();

		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onItemSelected(QuickPopup.this, position,
							actionId);
				}

				// Marking an item selected keeps the popup open after its click.
				if (!getActionItem(position).isSelected()) {
					dismiss();
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		trackContainer.addView(container, childIndex);

		itemIndex++;
		childIndex++;
	}

	public void addSeekBarItem(SeekBarItem item) {
		seekBarItems.add(item);

		Drawable lowAction = item.getLowIcon();
		Drawable highAction = item.getHighIcon();
		String title = item.getTitle();
		SeekBar seekbar = item.getSeekBar();
		View container;

		container = inflater.inflate(R.layout.action_seekbar_item, null);
		ImageView lowImg = (ImageView) container.findViewById(R.id.lowImageView);
		ImageView highImg = (ImageView) container.findViewById(R.id.highImageView);
		TextView text = (TextView) container.findViewById(R.id.textView);
		SeekBar sb = (SeekBar) container.findViewById(R.id.effectSeekBar);

		if (lowAction != null) {
			lowImg.setImageDrawable(lowAction);
		} else {
			lowImg.setVisibility(View.GONE);
		}

		if (highAction != null) {
			highImg.setImageDrawable(highAction);
		} else {
			highImg.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}
		
		if (seekbar == null){
			sb.setVisibility(View.GONE);
		}

		// Like action rows, a seek-bar row captures its index among the seek-bar items, the index
		// getSeekBarItem takes.
		final int position = seekBarItems.size() - 1;
		final int actionId = item.getId();

		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (seekBarListener != null) {
					seekBarListener.onItemSelected(QuickPopup.this, position,
							actionId);
				}

				if (!getSeekBarItem(position).isSelected()) {
					dismiss();
				}

			}
		});

		container.setFocusable(true);
		// The row is not clickable, but it still has a click listener.
		container.setClickable(false);

		trackContainer.addView(container, childIndex);

		itemIndex++;
		childIndex++;
	}

	public void showAt(View anchor) {
		// This throws if no content view is set.
		prepareWindow();

		int xPos, yPos, arrowPos;

		int[] anchorLocation = new int[2];

		anchor.getLocationOnScreen(anchorLocation);

		Rect anchorRect = new Rect(anchorLocation[0], anchorLocation[1],
				anchorLocation[0] + anchor.getWidth(),
				anchorLocation[1] + anchor.getHeight());

		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = root.getMeasuredHeight();

		// The measured width is cached only while the cache is still 0.
		if (cachedWidth == 0) {
			cachedWidth = root.getMeasuredWidth();
		}

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// position the popup
		if (anchorRect.left + cachedWidth > screenWidth) {
			xPos = anchorRect.left - (cachedWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;

			arrowPos = anchorRect.centerX() - xPos;
		} else {
			// An anchor wider than the popup gets the popup centred on it; otherwise the popup
			// starts at the anchor's left edge.
			if (anchor.getWidth() > cachedWidth) {
				xPos = anchorRect.centerX() - cachedWidth / 2;
			} else {
				xPos = anchorRect.left;
			}

			arrowPos = anchorRect.centerX() - xPos;
		}

		int topDistance = anchorRect.top;
		int bottomDistance = screenHeight - anchorRect.bottom;
		// The popup opens on whichever side of the anchor has more room; on a tie it opens below.
		boolean onTop = topDistance > bottomDistance;

		if (onTop) {
			// If the popup is too tall above the anchor, it is placed at y 15 and the scroller
			// height is set to the space above minus the anchor's height.
			if (rootHeight > topDistance) {
				yPos = 15;
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = topDistance - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;

			// Below the anchor, the scroller height is capped at the space left under the anchor.
			if (rootHeight > bottomDistance) {
				ViewGroup.LayoutParams l = scroller.getLayoutParams();
				l.height = bottomDistance;
			}
		}

		// A popup above the anchor points the down arrow at it; one below points the up arrow.
		positionArrow(
				(onTop) ? R.id.arrow_down
						: R.id.arrow_up, arrowPos);
		applyAnimation(screenWidth, anchorRect.centerX(), onTop);

		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public ViewGroup getTrackContainer() {
		return this.trackContainer;
	}

	/**
	 * The style is chosen by the arrow's left edge. On a 1080-wide screen, up to 270 uses the left
	 * style, under 810 the centre style, and the rest the right style.
	 */
	private void applyAnimation(int screenWidth, int anchorX, boolean onTop) {
		switch (animationStyle) {
		case ANIM_AUTO:
			int arrowPos = anchorX - arrowUp.getMeasuredWidth() / 2;

			if (arrowPos <= screenWidth / 4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < screenWidth / 4 * 3) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	private void positionArrow(int resId, int requestedX) {
		View showArrow = (resId == R.id.arrow_up) ? arrowUp : arrowDown;
		View hideArrow = (resId == R.id.arrow_up) ? arrowDown : arrowUp;

		final int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// The arrow's width is read from the up arrow for both arrows. For requestedX 350 and
		// width 40, the margin is 350 - 20 - 30 = 300.
		param.leftMargin = requestedX - arrowWidth / 2 - 30;

		hideArrow.setVisibility(View.INVISIBLE);
	}
}
