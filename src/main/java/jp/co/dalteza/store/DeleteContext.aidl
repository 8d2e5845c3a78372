package jp.co.dalteza.store;

parcelable DeleteContext;
