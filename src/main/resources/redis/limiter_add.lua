-- 占用并发：KEYS[1] 业务，KEYS[2] 限流 key，KEYS[3] 最大并发，KEYS[4] 占用数
-- 占用后超过最大并发时不变更，返回 -1；否则返回占用后的并发数
local current = tonumber(redis.call('HGET', KEYS[1], KEYS[2]) or '0')
local num = tonumber(KEYS[4])
if current + num > tonumber(KEYS[3]) then
    return -1
end
return redis.call('HINCRBY', KEYS[1], KEYS[2], num)
