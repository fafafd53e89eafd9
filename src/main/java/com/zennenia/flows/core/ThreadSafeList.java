/*
 * Wraps LinkedList so that additions take an exclusive write lock while get, getFirst, getLast and
 * size share a read lock, letting reads run together but never alongside a write. Only the methods
 * overridden here take the lock; all other inherited methods run without it.
 */
package com.zennenia.flows.core;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread safe wrapper class around {@link LinkedList}. Only some APIs are supported currently.
 *
 * @param <E> Type of elements in this list
 */
final class ThreadSafeList<E> extends LinkedList<E> {

    private final ReentrantReadWriteLock lock;

    /**
     * Calls this() first so the lock exists before the overridden addAll runs; LinkedList's own
     * collection constructor would call addAll before the lock field is set.
     */
    ThreadSafeList(List<E> stepFrames) {
        this();
        this.addAll(stepFrames);
    }

    ThreadSafeList() {
        lock = new ReentrantReadWriteLock();
    }

    @Override
    public final boolean add(E e) {
        lock.writeLock().lock();
        boolean res = super.add(e);
        lock.writeLock().unlock();
        return res;
    }

    @Override
    public final void add(int index, E e) {
        lock.writeLock().lock();
        // The finally block releases the lock even when the index is out of range and super.add
        // throws.
        try {
            super.add(index, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public final boolean addAll(Collection<? extends E> sourceList) {
        lock.writeLock().lock();
        try {
            return super.addAll(sourceList);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public final E get(int index) {
        lock.readLock().lock();
        try {
            return super.get(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final E getFirst() {
        lock.readLock().lock();
        try {
            return super.getFirst();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final E getLast() {
        lock.readLock().lock();
        try {
            return super.getLast();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final int size() {
        lock.readLock().lock();
        int size = super.size();
        lock.readLock().unlock();
        return size;
    }
}
