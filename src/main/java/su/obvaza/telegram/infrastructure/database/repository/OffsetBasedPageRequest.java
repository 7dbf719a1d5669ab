/*
 * Gives Spring Data a page that starts at any row, not only at a multiple of the page size. The
 * page number is derived from the offset by integer division, so with offset 25 and limit 10
 * getPageNumber returns 2. Navigation keeps the limit and moves the offset by whole limits.
 */
package su.obvaza.telegram.infrastructure.database.repository;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Страница, заданная смещением и количеством записей, без сортировки
 */
public class OffsetBasedPageRequest implements Pageable {
    private final int offset;
    private final int limit;

    /**
     * The offset must be at least 0 and the limit at least 1, so the division in getPageNumber
     * never divides by zero.
     */
    public OffsetBasedPageRequest(int offset, int limit) {
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must not be less than zero");
        }
        if (limit < 1) {
            throw new IllegalArgumentException("Limit must not be less than one");
        }
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public int getPageNumber() {
        return offset / limit;
    }

    @Override
    public int getPageSize() {
        return limit;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public Sort getSort() {
        return Sort.unsorted();
    }

    @Override
    public Pageable next() {
        return new OffsetBasedPageRequest(offset + limit, limit);
    }

    @Override
    public Pageable previousOrFirst() {
        // The result is clamped at 0: with offset 5 and limit 10 the previous page starts at 0,
        // not at -5.
        return hasPrevious() ? new OffsetBasedPageRequest(Math.max(offset - limit, 0), limit) : first();
    }

    @Override
    public Pageable first() {
        return new OffsetBasedPageRequest(0, limit);
    }

    @Override
    public Pageable withPage(int pageNumber) {
        // Any odd offset is dropped: page 3 with limit 10 starts at offset 30.
        return new OffsetBasedPageRequest(pageNumber * limit, limit);
    }

    @Override
    public boolean hasPrevious() {
        return offset > 0;
    }
}
