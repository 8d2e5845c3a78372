package jp.co.dalteza.store;

import jp.co.dalteza.store.UploadContext;
import jp.co.dalteza.store.UpdateContext;
import jp.co.dalteza.store.DeleteContext;

/**
 * Binder interface of NwMediaProvideService; every method forwards to the service.
 */
interface NwServiceProviderInterface {
    boolean synchronize();

    boolean partialSynchronize(String cursorId);

    boolean authorization();

    boolean upload(in UploadContext uplContext);

    boolean update(in UpdateContext updContext);

    boolean delete(in DeleteContext dlContext);

    boolean isSupportMethod(int methodType);

    boolean createFile(String url, String cachePath);
}
