/*
 * A weighted set of nodes; DNSR orders groups by weighted random draws over these weights.
 */
package com.qiniu.dnsr;

import java.util.List;

public class Group{
    List<Elt> elts;
    int weight;
}
