/*
 * Binds a list of Cell items to folders_list_item rows, choosing an icon by cell type, and passes
 * a tap on any row to the OnFolderClickListener with that cell. Groups use the group folder icon.
 * Files get an icon based on their extension plus a visible tint view. Every other type gets the
 * plain folder icon. The nested decoration draws a divider below each visible child.
 */
package com.midavel.android.disk_uploading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.ViewHolder>
{
	private final Context                context;
	/**
	 * The list is held as given; changes to it need the adapter's notify calls to appear.
	 */
	private final List<Cell>             data;
	private final LayoutInflater         layoutInflater;
	private final OnFolderClickListener  itemClickListener;

	static class DividerItemDecoration extends RecyclerView.ItemDecoration
	{
		private final Drawable mDivider;

		DividerItemDecoration(Context context)
		{
			// Uses the divider drawable from the theme's listDivider attribute.
			TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
			mDivider = a.getDrawable(0);
			a.recycle();
		}

		DividerItemDecoration(Context context, @DrawableRes int drawableRes)
		{
			mDivider = ContextCompat.getDrawable(context, drawableRes);
		}

		/**
		 * Runs after the children are drawn, so dividers sit on top of them. Each divider spans
		 * the list width minus the horizontal padding, starts just below the child's bottom margin
		 * and is as tall as the drawable's intrinsic height. Example: a child ending at 120 with a
		 * bottom margin of 4 and a 2px divider gets a divider from 124 to 126.
		 */
		@Override
		public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
				final int top = child.getBottom() + params.bottomMargin;
				final int bottom = top + mDivider.getIntrinsicHeight();

				mDivider.setBounds(left, top, right, bottom);
				mDivider.draw(c);
			}
		}
	}

	FoldersAdapter(Context context, List<Cell> data, OnFolderClickListener clickListener)
	{
		super();
		this.context = context;
		this.data = data;
		this.itemClickListener = clickListener;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final View 
				rootView = layoutInflater.inflate(R.layout.folders_list_item, parent, false);
		return new ViewHolder(rootView);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		final Cell cell = data.get(position);
		final String name  = cell.getName();
		final Cell.TYPE
				type  = cell.getType();

		// The listener is set on every bind, so a recycled view reports the cell now at its
		// position.
		viewHolder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(cell));

		// File icons come from the name's extension via FilenameUtils; a name without a dot yields
		// an empty extension.
		viewHolder.cellIcon.setImageResource(
				type.equals(Cell.TYPE.GROUP)
						? R.drawable.group_folder_icon
						: type.equals(Cell.TYPE.FILE)
								? SharingUtils.getFileIconResIdFromExtension(context.getResources(), FilenameUtils.getExtension(name))
								: R.drawable.folder_icon);
		viewHolder.cellName.setText(name);
		// The tint view is shown only for files.
		viewHolder.tintView.setVisibility(type.equals(Cell.TYPE.FILE) ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount()
	{
		return data.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		ImageView cellIcon;
		TextView  cellName;
		View      tintView;

		ViewHolder(View itemView)
		{
			super(itemView);
			cellIcon = (ImageView) itemView.findViewById(R.id.cell_icon);
			cellName = (TextView) itemView.findViewById(R.id.cell_name);
			tintView = itemView.findViewById(R.id.tint_view);
		}
	}

	interface OnFolderClickListener
	{
		void onItemClick(Cell clickedCell);
	}
}
