package com.belveno.dev.common.network.result;

/**
 * One page of a paged web answer parsed from JSON: {"page": 1, "total_pages": 3, ...}. Pages
 * count from 1.
 */
public class PagerResult {
    private int page;
    private int total_pages;

    public int getPage() { return page; }

    public int getTotal_pages() { return total_pages; }
}
