-- 退回并发：KEYS[1] 业务，KEYS[2] 限流 key，KEYS[3] 退回数；最少退回到 0，返回退回后的并发数
local left = math.max(tonumber(redis.call('HGET', KEYS[1], KEYS[2]) or '0') - tonumber(KEYS[3]), 0)
redis.call('HSET', KEYS[1], KEYS[2], left)
return left
