/*
 * Maps string keys to members on a hash ring. Each member sits at several points, each the
 * hasher's output for "<index><member>" read as an int; circle maps a point to its member, and
 * sortedHashes keeps the points in order for lookup. set and setWithReplicas replace the
 * membership, add and remove change one member, and get returns the owner of the first point above
 * the key's hash. Public methods take the read-write lock, and every change rebuilds sortedHashes,
 * so readers see the points and their order in step.
 */
package com.qiniu.dnsr;

import com.qiniu.cdnr.Hasher;
import com.qiniu.cdnr.MururHash3Hasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConsistentHash {
    HashMap<Integer, String> circle;
    HashMap<String, Boolean> members;
    /**
     * Replica count each member was added with; remove needs it to recompute the same points.
     */
    HashMap<String, Integer> membersReplicas;
    ArrayList<Integer> sortedHashes;
    int defaultNumberOfReplicas;
    /**
     * Raised by each private add and lowered by each private remove.
     */
    long count;
    Hasher hasher;

    private final ReentrantReadWriteLock mutex = new ReentrantReadWriteLock();

    /**
     * A replica count of 0 means 43 points per member, and a null hasher means MururHash3Hasher.
     */
    public ConsistentHash(Config config) {
        this.defaultNumberOfReplicas = config.defaultNumberOfReplicas;
        if (this.defaultNumberOfReplicas == 0){
            this.defaultNumberOfReplicas = 43;
        }
        this.hasher = config.hasher;
        if (this.hasher == null){
            this.hasher = new MururHash3Hasher();
        }
        this.circle = new HashMap<>();
        this.members = new HashMap<>();
        this.membersReplicas = new HashMap<>();
        this.sortedHashes = new ArrayList<>();
    }

    public void set(String[] elems){
        mutex.writeLock().lock();

        try{
            // Members missing from elems are collected first and removed after the scan; removing
            // them inside the loop over members.entrySet() would change the map during iteration.
            ArrayList<String> needRemovedElem = new ArrayList<>();

            for(Map.Entry<String, Boolean> item: members.entrySet()){
                boolean exist = false;
                for(String elem: elems){
                    if (item.getKey().equals(elem)){
                        exist = true;
                        break;
                    }
                }
                if (!exist && membersReplicas.containsKey(item.getKey())){
                    needRemovedElem.add(item.getKey());
                }
            }
            for(String ele: needRemovedElem){
                Integer replicas = membersReplicas.get(ele);
                if (replicas != null) {
                    this.remove(ele, replicas);
                }
            }

            // Only members not already present are added, with the default replica count. Kept
            // members keep their old count, and a duplicate in elems is skipped once its first
            // copy is in.
            for(String elem: elems){
                if (!this.members.containsKey(elem)){
                    this.add(elem, defaultNumberOfReplicas);
                }
            }

        }finally {
            mutex.writeLock().unlock();
        }
    }

    public void setWithReplicas(ElemReplicas[] elemReplicas){
        mutex.writeLock().lock();

        try{
            ArrayList<String> needRemovedElem = new ArrayList<>();

            for(Map.Entry<String, Boolean> item: members.entrySet()){
                boolean exist = false;
                for(ElemReplicas ele: elemReplicas){
                    if (item.getKey().equals(ele.elem)){
                        exist = true;
                        break;
                    }
                }
                if (!exist && membersReplicas.containsKey(item.getKey())){
                    needRemovedElem.add(item.getKey());
                }
            }
            for(String ele: needRemovedElem){
                Integer replicas = membersReplicas.get(ele);
                if (replicas != null) {
                    this.remove(ele, replicas);
                }
            }

            for(ElemReplicas elemWithRep: elemReplicas){
                if (!this.members.containsKey(elemWithRep.elem)){
                    // A count of 0 is replaced by the default, and the caller's ElemReplicas
                    // object is changed to hold that default.
                    if (elemWithRep.numberOfReplicas == 0) {
                        elemWithRep.numberOfReplicas = defaultNumberOfReplicas;
                    }
                    this.add(elemWithRep.elem, elemWithRep.numberOfReplicas);
                }
            }

        }finally {
            mutex.writeLock().unlock();
        }
    }


    /**
     * Adding a member that is already present does nothing; only the first extra argument is used
     * as the replica count, and passing none means the default.
     */
    public void add(String elem, int... numbersOfReplicas){
        mutex.writeLock().lock();
        try {
            if (membersReplicas.containsKey(elem)) {
                return;
            }

            int numberOfReplicas = defaultNumberOfReplicas;
            if (numbersOfReplicas.length > 0){
                numberOfReplicas = numbersOfReplicas[0];
            }
            // Resolves to the private add(String, int), which is more specific than this varargs
            // method, so the lock is not taken again.
            this.add(elem, numberOfReplicas);
        }finally {
            mutex.writeLock().unlock();
        }
    }

    public boolean remove(String elem){
        mutex.writeLock().lock();
        try{
            // Both maps must know the member, because its stored replica count is needed to find
            // its points.
            if (!members.containsKey(elem) || !membersReplicas.containsKey(elem)) {
                return false;
            }
            Integer numberOfReplicas = membersReplicas.get(elem);
            if (numberOfReplicas == null) {
                return false;
            }
            this.remove(elem, numberOfReplicas);
            return true;
        }finally {
            mutex.writeLock().unlock();
        }
    }

    public String get(String name){
        mutex.readLock().lock();
        try{
            // An empty ring has no owner, so the result is null.
            if (circle.size() == 0){
                return null;
            }
            //calculate hash of key name, then find the owning node on the circle
            String key = hasher.hash(name);
            // The hasher returns a decimal string; parseInt throws if the string does not fit in
            // an int.
            int i = search(Integer.parseInt(key));

            return circle.get(sortedHashes.get(i));
        }finally {
            mutex.readLock().unlock();
        }

    }



    /**
     * Callers hold the write lock. Replica i hashes the string i + elem, and the sorted list is
     * rebuilt once, after all points are in.
     */
    private void add(String elem, int numberOfReplicas){
        for(int i = 0;i<numberOfReplicas;i++){
            //add replicas for elem
            circle.put(Integer.valueOf(hasher.hash(getKey(elem, i))), elem);
        }
        members.put(elem, true);
        membersReplicas.put(elem, numberOfReplicas);
        updateSortedHashes();
        count++;
    }


    private void updateSortedHashes(){
        sortedHashes.clear();
        sortedHashes.addAll(circle.keySet());
        Collections.sort(sortedHashes);
    }

    /**
     * Recomputes the keys that add used, so numberOfReplicas must equal the count the member was
     * added with.
     */
    private void remove(String elem, int numberOfReplicas){
        for(int i = 0;i<numberOfReplicas;i++){
            circle.remove(Integer.parseInt(hasher.hash(getKey(elem, i))));
        }
        members.remove(elem);
        membersReplicas.remove(elem);

        updateSortedHashes();
        count--;

    }


    /**
     * Standalone demo: prints a small Integer-keyed HashMap, removes key 10010 through autoboxing
     * and prints the map again; the ring does not use it.
     */
    public static void main(String[] args){
        Integer a = new Integer(10010);
        Integer b = new Integer(10011);
        HashMap<Integer, String> test = new HashMap<>();
        test.put(a, "llll");
        test.put(b, "aaaaaa");
        for(HashMap.Entry<Integer,String> item : test.entrySet()){
            System.out.println(item.getKey() + "  " + item.getValue());
        }
        System.out.println("----------------------");
        test.remove(10010);
        for(HashMap.Entry<Integer,String> item : test.entrySet()){
            System.out.println(item.getKey() + "  " + item.getValue());
        }
    }

    /**
     * Linear scan for the first point strictly greater than key: with points [10, 50, 90], key 55
     * gives index 2, and key 90 or 95 wraps to index 0.
     */
    private int search(int key){
        //find next node, wrapping around to the first one
        for(int i = 0; i< sortedHashes.size();i++){
            if (sortedHashes.get(i)>key){
                return i;
            }
        }

        return 0;
    }

    /**
     * Element "a" with index 2 gives "2a".
     */
    private String getKey(String elem, int idx){
        return idx + elem;
    }

    /**
     * Zero or null fields make the constructor pick its defaults.
     */
    static class Config {
         int defaultNumberOfReplicas;
         Hasher hasher;
    }

    /**
     * A member with its own replica count for setWithReplicas; 0 means the default.
     */
    static class ElemReplicas {
        String elem;
        int numberOfReplicas;
    }
}
