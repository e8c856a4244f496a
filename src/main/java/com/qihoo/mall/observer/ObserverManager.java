/*
 * Keeps a process-wide list of observers and calls initViews on each one when notifyChanged runs.
 * Views register with addObserver and unregister with removeObserver.
 */
package com.qihoo.mall.observer;

import java.util.ArrayList;
import java.util.List;

public class ObserverManager {
    private static volatile ObserverManager instance;

    /**
     * A plain ArrayList: adding the same observer twice gets it called twice, and remove drops
     * only one occurrence.
     */
    private List<Observer> observers = new ArrayList<Observer>();

    private ObserverManager() {
    }

    public static ObserverManager getInstance() {
        if (instance == null) {
            synchronized (ObserverManager.class) {
                if (instance == null) {
                    instance = new ObserverManager();
                }
            }
        }
        return instance;
    }

    public final void addObserver(Observer observer) {
        observers.add(observer);
    }

    public final void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** Tells every observer that the orders changed, so each reloads its first page. */
    public final void notifyChanged() {
        // Iterates over a copy so an observer can add or remove observers inside initViews without
        // a ConcurrentModificationException.
        for (Observer observer : new ArrayList<Observer>(observers)) {
            observer.initViews();
        }
    }

    /** 观察者 */
    public interface Observer {
        void initViews();
    }
}
