package jp.co.dalteza.store;

parcelable UploadContext;
