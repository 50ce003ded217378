package com.zenverix.mobile.amx.ui.widget;

/**
 * View that represents a data entity. Things may be drawn from the DE or edited in it.
 */
public interface IDataEntityView<T> {

    /**
     * Set the data entity for this view. If an observer is observing for changes in the entity ensure that
     * this is called on the main thread.
     * @param dataEntity the data entity
     */
    void setDataEntity(T dataEntity);

    /**
     * Listener to observe changes to the data entity.
     */
    interface IDataEntityChangeListener<T> {

        /**
         * Called with the entity after it changes.
         */
        void onDataEntityChanged(T dataEntity);
    }
}
