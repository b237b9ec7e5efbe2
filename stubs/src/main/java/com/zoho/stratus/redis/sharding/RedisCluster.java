package com.zoho.stratus.redis.sharding;

import com.zoho.stratus.redis.serializer.RedisSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Stand-in for the storage platform's sharded Redis cluster: a key goes to the shard at
 * CRC32(serialized key) mod shard count, in the order of the shard names, so a key always maps to
 * the same node, across restarts too. The int argument (replica count of the original) is not
 * used for routing.
 */
public class RedisCluster {

	private final List<RedisNode> nodesInShardOrder;
	private final RedisSerializer<String> keySerializer;

	public RedisCluster(Set<RedisNode> nodes, int replicas, String categoryName, List<String> shardNames,
			RedisSerializer<String> keySerializer) {
		Map<String, RedisNode> byShard = new HashMap<>();
		nodes.forEach(node -> byShard.put(node.getShardName(), node));
		List<RedisNode> ordered = new ArrayList<>();
		for (String shardName : shardNames) {
			RedisNode node = byShard.get(shardName);
			if (node == null) {
				throw new IllegalArgumentException("no node for shard " + shardName + " of " + categoryName);
			}
			ordered.add(node);
		}
		this.nodesInShardOrder = List.copyOf(ordered);
		this.keySerializer = keySerializer;
	}

	public RedisNode getRedisNodeFor(String key) {
		CRC32 crc = new CRC32();
		crc.update(keySerializer.serialize(key));
		return nodesInShardOrder.get((int) (crc.getValue() % nodesInShardOrder.size()));
	}

	public Collection<RedisNode> getRedisNodes() {
		return nodesInShardOrder;
	}

	public RedisSerializer<String> getKeySerializer() {
		return keySerializer;
	}
}
