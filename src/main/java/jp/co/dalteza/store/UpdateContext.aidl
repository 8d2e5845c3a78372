package jp.co.dalteza.store;

parcelable UpdateContext;
