/*
 * Static helpers that wrap Elasticsearch admin calls to create and check indices and type
 * mappings; each call blocks on actionGet until the cluster answers.
 */
package com.lorretra.river.actions;

import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.exists.types.TypesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.types.TypesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;

public class IndexTools {

    /**
     * Empty settings leave shard and replica counts to the cluster defaults; callers check
     * isAcknowledged themselves.
     */
    public static CreateIndexResponse createEmptyIndex(Client client, String indexName) {
        Settings settings = ImmutableSettings.builder().build();

        return client.admin().indices().create(new CreateIndexRequest(indexName, settings)).actionGet();
    }

    /**
     * Puts the mapping for one type on a single named index.
     */
    public static PutMappingResponse createMapping(Client client, String indexName, String typeName, XContentBuilder mapping) {
        PutMappingRequest putMappingRequest = new PutMappingRequest().indices(new String[] {indexName}).type(typeName).source(mapping);
        return client.admin().indices().putMapping(putMappingRequest).actionGet();
    }

    /**
     * Only meaningful when the index exists; AbstractIndexAction calls it only after hasIndex
     * returned true.
     */
    public static boolean hasType(Client client, String indexName, String indexType) {
        return client.admin().indices().typesExists(new TypesExistsRequest(new String[] {indexName}, indexType)).actionGet().isExists();
    }

    public static boolean hasIndex(Client client, String indexName) {
        return client.admin().indices().exists(new IndicesExistsRequest(indexName)).actionGet().isExists();
    }

}
