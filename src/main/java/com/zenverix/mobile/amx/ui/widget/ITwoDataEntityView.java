package com.zenverix.mobile.amx.ui.widget;

/**
 * View which represents two data entities. Edit could happen to either one.
 */
public interface ITwoDataEntityView<T1, T2> {

    /**
     * Set the first data entity which can be text, a check box value, etc.
     * Depending on the concrete implementation the second data entity may be an image, a checkbox label, etc.
     * @param dataEntity1 the data entity
     */
    void setDataEntity1(T1 dataEntity1);

    /**
     * Set the second data entity which can be text, a check box value, etc.
     * Depending on the concrete implementation the second data entity may be an image, a checkbox label, etc.
     * @param dataEntity2 the data entity
     */
    void setDataEntity2(T2 dataEntity2);

    /**
     * Set the data entities for this view. If an observer is observing for changes in the entity ensure that
     * this is called on the main thread.
     * @param dataEntity1 the first Data Entity
     * @param dataEntity2 the second Data Entity
     */
    void setDataEntities(T1 dataEntity1, T2 dataEntity2);
}
