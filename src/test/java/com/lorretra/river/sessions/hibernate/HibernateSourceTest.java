/*
 * Runs the Hibernate source on its own entity and configuration against an in-memory H2 database.
 * A BookSessionDelegatorFactory subclass supplies the id field, the delegator type and the index
 * name. A RebuildIndexAction built from that factory copies the rows into Elasticsearch, and the
 * test checks its feedback and the indexed documents. A second test shows that resetting a
 * delegator closes the shared session factory and that the helper builds a new one on the next
 * request.
 */
package com.lorretra.river.sessions.hibernate;

import com.lorretra.river.Book;
import com.lorretra.river.MatchBoxSettings;
import com.lorretra.river.TestNode;
import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.RebuildIndexAction;

import org.elasticsearch.client.Client;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The Hibernate source as a plug-in runs it: its own entity, hibernate.cfg.xml, factory subclass
 * and the connection settings laid over that configuration, against an in-memory H2 database.
 */
public class HibernateSourceTest {

    /**
     * Binds the factory to Book rows with Long ids read through the id field, builds a plain
     * HibernateSessionDelegator for each request, and names the target index books.
     */
    static class BookSessionDelegatorFactory extends HibernateSessionDelegatorFactory<Long, Book, HibernateSessionDelegator<Long, Book>> {
        BookSessionDelegatorFactory(HibernateHelper hibernateHelper) {
            super(hibernateHelper, "id");
        }

        @Override
        protected HibernateSessionDelegator<Long, Book> create(HibernateHelper hibernateHelper, String idField) {
            return new HibernateSessionDelegator<>(hibernateHelper, idField);
        }

        @Override
        public String getIndexName() {
            return "books";
        }
    }

    private static HibernateHelper hibernateHelper() throws Exception {
        // The anonymous subclass points the settings at hibernate-test.properties, which holds the
        // connection settings laid over hibernate.cfg.xml.
        return new HibernateHelper(new MatchBoxSettings("/hibernate-test.properties") {
            @Override
            protected String getConfigFileName() {
                return "hibernate-test.properties";
            }
        });
    }

    @Test
    public void rebuildIndexesTheRowsOfTheDatabase() throws Exception {
        HibernateHelper hibernateHelper = hibernateHelper();
        Session session = hibernateHelper.getSessionFactory().openSession();
        session.beginTransaction();
        session.save(new Book(1L, "Zebra stripes"));
        session.save(new Book(2L, "Okapi forests"));
        session.save(new Book(3L, "Lion prides"));
        // The rows are committed before indexing begins, so the rebuild's own sessions can read
        // them.
        session.getTransaction().commit();
        session.close();

        Client client = TestNode.get().client();
        IndexJob indexJob = new IndexJob(ActionType.FULL_REBUILD, "books", "book");
        IndexFeedback feedback = new IndexFeedback(indexJob);
        // The trailing empty braces make this an anonymous subclass of RebuildIndexAction; execute
        // records the job's progress in feedback.
        new RebuildIndexAction<Long, Book, HibernateSessionDelegator<Long, Book>, BookSessionDelegatorFactory>(
                2, Book.class, new Book.BookContentDelegator(), new BookSessionDelegatorFactory(hibernateHelper)) {
        }.execute(client, indexJob, feedback);

        assertEquals(IndexFeedback.State.FINISHED, feedback.getState());
        // Three saved rows give a total of 3, all of them successful.
        assertEquals(3, feedback.getTotal());
        assertEquals(3, feedback.getSuccessCount());
        TestNode.refresh("books");
        assertEquals(3, client.prepareCount("books").get().getCount());
        // The document id is the book's id as a string, and the title comes from the book's stored
        // fields.
        assertEquals("Okapi forests", client.prepareGet("books", "book", "2").get().getSourceAsMap().get("title"));
    }

    @Test
    public void resetClosesTheSessionFactoryBeforeTheNextIsBuilt() throws Exception {
        HibernateHelper hibernateHelper = hibernateHelper();
        SessionFactory first = hibernateHelper.getSessionFactory();
        new HibernateSessionDelegator<Long, Book>(hibernateHelper, "id").reset();
        // The first factory is closed by the reset, and the next getSessionFactory call returns a
        // different instance.
        assertTrue(first.isClosed());
        assertNotSame(first, hibernateHelper.getSessionFactory());
        // Resetting again keeps the factory built by the last check from staying open after the
        // test.
        hibernateHelper.resetSessionFactory();
    }
}
