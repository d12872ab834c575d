/*
 * A test entity with a Long id and a title, used as the item type in the batch tests. Its nested
 * content delegator writes only the title into the indexed body.
 */
package com.lorretra.river;

import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;

import java.io.IOException;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

/**
 * An object to index, mapped for Hibernate by the test hibernate.cfg.xml, with its content
 * delegator, which leaves the mapping to the indexed documents.
 */
@Entity(name = "Book")
@Table(name = "books")
public class Book implements PersistentObject<Long> {
    @Id
    private Long id;
    private String title;

    /**
     * JPA requires a no-argument constructor so it can create the entity before filling its
     * fields.
     */
    public Book() {
    }

    public Book(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public Long getId() {
        return id;
    }

    public static class BookContentDelegator implements ContentDelegator<Long, Book> {
        @Override
        public XContentBuilder getXContentBuilder(Book book) throws IOException {
            // Book(1L, "Zebra") becomes {"title":"Zebra"}. The id is not part of the body.
            return XContentFactory.jsonBuilder().startObject().field("title", book.title).endObject();
        }

        @Override
        public XContentBuilder getMapping(String typeName) {
            return null;
        }
    }
}
