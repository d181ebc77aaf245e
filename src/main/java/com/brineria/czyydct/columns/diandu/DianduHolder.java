/*
 * Plain container of public references to image views, text views, linear layouts and two card
 * views, with no logic of its own; whoever builds it assigns each field, and nothing here checks
 * that any field is set.
 */
package com.brineria.czyydct.columns.diandu;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public final class DianduHolder {
    public ImageView firstImageView;
    public ImageView secondImageView;
    public ImageView thirdImageView;
    public TextView firstTextView;
    public LinearLayout firstLayout;
    public TextView secondTextView;
    public LinearLayout secondLayout;
    public ImageView fourthImageView;
    public CardView firstCard;
    public ImageView fifthImageView;
    public TextView thirdTextView;
    public LinearLayout thirdLayout;
    public ImageView sixthImageView;
    public CardView secondCard;
    public LinearLayout fourthLayout;
    public ImageView seventhImageView;
    public LinearLayout fifthLayout;
}
