/*
 * Connects the import workflow to the remote FSM template service over HTTP and to Redis. Instance
 * methods call remote endpoints through remoteFsmExchange, which turns client errors and non-200
 * statuses into BusinessException. Each caller then also rejects a null or unsuccessful ApiResult.
 * Redis holds import progress under a key for each batch that expires after 20 minutes, and it
 * also holds a concurrency limiter run by two classpath Lua scripts. The limiter state is static,
 * so an instance must be constructed to set the shared RedisTemplate before updateLimiter works. A
 * JVM shutdown hook returns the concurrency this process still holds, as recorded in its local
 * tally.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RuntimeUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.api.FileUser;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * FSM 模板服务功能支持类
 */
public class FsmTmplSupport {

    private static final Logger log = LoggerFactory.getLogger(FsmTmplSupport.class);

    private final RestTemplate restTemplate;

    /**
     * Static so that the static limiter methods and the shutdown hook can use it. It is
     * overwritten by each constructed instance, and it stays null until the first construction.
     */
    private static RedisTemplate<Object, Object> redisTemplate;

    /**
     * Both script bodies stay null if loading fails, and updateLimiter then throws instead of
     * running the script.
     */
    private static byte[] luaLimiterAdd = null;
    private static byte[] luaLimiterSubtract = null;
    /**
     * Volatile so the shutdown guard is seen across threads; it makes the hook's release run at
     * most once.
     */
    private static volatile boolean destroy = false;
    /**
     * Net concurrency taken by this process for each limiter key: positive after acquiring,
     * reduced on release. Only this tally is replayed at shutdown.
     */
    private static final ConcurrentMap<String, AtomicLong> LOCAL_LIMITER = new ConcurrentHashMap<>();
    /**
     * Passed as the first key to both Lua scripts, ahead of the caller's key.
     */
    private static final byte[] LIMITER_BUSINESS = "el_fsm_tmpl".getBytes(StandardCharsets.UTF_8);

    static {
        // The hook is registered when the class is loaded, before any instance exists.
        RuntimeUtil.addShutdownHook(FsmTmplSupport::shutdown);
        try {
            luaLimiterAdd = ResourceUtil.readBytes("classpath:redis/limiter_add.lua");
            luaLimiterSubtract = ResourceUtil.readBytes("classpath:redis/limiter_subtract.lua");
        } catch (IORuntimeException e) {
            // A missing script only logs a warning here; the failure shows later as a
            // BusinessException from updateLimiter.
            log.warn("加载限流资源文件失败", e);
        }
    }

    // 缓存名称：导入批次的处理进度
    private static final String CACHE_KEY_IMPORT_RATE_PREFIX = "el_fsm_tmpl_import_";

    public FsmTmplSupport(RestTemplate restTemplate, RedisTemplate<Object, Object> redisTemplate) {
        this.restTemplate = restTemplate;
        // Assigns the static field, so the most recently constructed instance decides which Redis
        // connection every limiter call uses.
        FsmTmplSupport.redisTemplate = redisTemplate;
    }

    /**
     * 根据 code 下载模板文件
     *
     * @param code 模板标识
     * @return 模板文件
     */
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        // Accepts an octet stream or any other type, so a template served with a different content
        // type still downloads.
        RequestCallback requestCallback = request -> request.getHeaders()
                .setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL));
        // The whole file is buffered in memory so the remote connection can close before the body
        // is returned.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        AtomicReference<HttpHeaders> headers = new AtomicReference<>();
        try {
            // The response extractor keeps the remote headers and copies the body; it returns null
            // because the data is captured through the two holders.
            restTemplate.execute("/api/tmpl/{code}/download", HttpMethod.GET, requestCallback,
                    clientHttpResponse -> {
                        // 返回 header
                        headers.set(clientHttpResponse.getHeaders());
                        // 文件
                        IOUtils.copy(clientHttpResponse.getBody(), outputStream);
                        return null;
                    }, code);
        } catch (Exception e) {
            log.error("下载模板文件失败:", e);
            // Any failure, including one during the copy, gives an empty 400 response instead of
            // propagating.
            return ResponseEntity.badRequest().build();
        }
        // The remote headers are passed on as they are, so content type and disposition reach the
        // client.
        return ResponseEntity.ok()
                .headers(headers.get())
                .body(new InputStreamResource(new ByteArrayInputStream(outputStream.toByteArray())));
    }

    /**
     * 获取模板
     *
     * @param code 模板标识
     * @return 模板详情
     */
    @Cacheable(value = "el_fsm_tmpl_cfg", key = "#p0")
    public TmplDTO getTmplByCode(String code) {
        // Results are cached under the code, so later calls with the same code skip the remote
        // call. A thrown exception caches nothing, so the next call tries again.
        ApiResult<TmplDTO> result = remoteFsmExchange("/api/tmpl/byCode/{code}", HttpMethod.GET, null,
                new ParameterizedTypeReference<ApiResult<TmplDTO>>() {
                }, code);
        if (result == null || !result.isSuccess()) {
            log.error("查询模板【{}】信息失败：{}", code, result);
            throw new BusinessException("查询模板信息失败");
        }
        return result.getData();
    }

    /**
     * 保存导入记录
     *
     * @param code        模板标识
     * @param dataFile    导入的数据文件
     * @param currentUser 操作人
     * @return 远程接口返回的导入批次
     */
    public Long saveImportRecord(String code, MultipartFile dataFile, FileUser currentUser) {
        MultiValueMap<String, Object> postParam = new LinkedMultiValueMap<>(8);
        // User fields are sent only when there is a current user. The file part is always added,
        // so a null dataFile fails here.
        if (currentUser != null) {
            postParam.add("userId", currentUser.getUserId());
            postParam.add("userName", currentUser.getUserName());
        }
        postParam.add("file", dataFile.getResource());
        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/{code}/importRecord", HttpMethod.POST,
                new HttpEntity<>(postParam), new ParameterizedTypeReference<ApiResult<Long>>() {
                }, code);
        if (result == null || !result.isSuccess()) {
            log.error("保存模板【{}】导入数据记录失败：{}", code, result);
            throw new BusinessException("保存导入记录失败");
        }
        return result.getData();
    }

    /**
     * 更新模板导入总数
     *
     * @param importId 导入批次
     * @param numTotal 导入总数
     */
    public void updateImportNum(Long importId, Long numTotal) {
        // A null total is sent as 0 in the query string.
        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/{importId}/numTotal?numTotal={numTotal}",
                HttpMethod.PATCH, null, new ParameterizedTypeReference<ApiResult<Long>>() {
                }, importId, ObjectUtil.defaultIfNull(numTotal, 0L));
        if (result == null || !result.isSuccess()) {
            throw new BusinessException("更新导入记录失败");
        }
    }

    /**
     * 更新模板导入结果
     *
     * @param importId        导入批次
     * @param importResultDTO 导入结果
     */
    public void updateImportResult(Long importId, ImportResultDTO importResultDTO) {
        // Unlike updateImportNum, the result goes in the request body rather than in the URL.
        ApiResult<Long> result = remoteFsmExchange("/api/tmpl/{importId}/importRecord", HttpMethod.PATCH,
                new HttpEntity<>(importResultDTO), new ParameterizedTypeReference<ApiResult<Long>>() {
                }, importId);
        if (result == null || !result.isSuccess()) {
            throw new BusinessException("更新导入结果失败");
        }
    }

    /**
     * 更新限流占用的并发数量
     *
     * @param key     限流存储的 key
     * @param max     最大并发
     * @param num     请求数
     * @param isLimit true 限流、false 释放限流
     * @return true 成功、false失败
     */
    public static boolean updateLimiter(String key, String max, int num, boolean isLimit) {
        // Fewer than one unit is raised to 1, so 0 or a negative value still takes or returns one
        // unit.
        num = Math.max(num, 1);
        byte[] numByte = ("" + num).getBytes(StandardCharsets.UTF_8);
        Long result;
        // The add script gets four keys (business, key, max, count) and the subtract script three.
        // A script result of -1 or null is treated as refused. Either path throws when its script
        // or the RedisTemplate is missing.
        if (isLimit) {
            if (ArrayUtil.isEmpty(luaLimiterAdd) || redisTemplate == null) {
                throw new BusinessException("设置限流失败");
            }
            // 设置限流
            result = redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(luaLimiterAdd, ReturnType.INTEGER,
                    4, LIMITER_BUSINESS, key.getBytes(StandardCharsets.UTF_8),
                    max.getBytes(StandardCharsets.UTF_8), numByte));
        } else {
            if (ArrayUtil.isEmpty(luaLimiterSubtract) || redisTemplate == null) {
                throw new BusinessException("设置限流失败");
            }
            // 取消限流
            result = redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(luaLimiterSubtract, ReturnType.INTEGER,
                    3, LIMITER_BUSINESS, key.getBytes(StandardCharsets.UTF_8), numByte));
        }
        // Refusal returns false and leaves the local tally unchanged, so only accepted changes are
        // replayed at shutdown.
        if (result == null || result == -1) {
            return false;
        }
        // 记录本地占用的并发，以便停机时退回
        AtomicLong atomicLong = LOCAL_LIMITER.computeIfAbsent(key, k -> new AtomicLong(0L));
        // Acquiring 3 and later releasing 3 brings the tally for the key back to 0, which the
        // shutdown loop skips.
        atomicLong.addAndGet(num * (isLimit ? 1L : -1L));
        return true;
    }

    /**
     * 服务停机时候执行退回并发数
     */
    private static void shutdown() {
        // Guards against the hook running twice.
        if (destroy) {
            return;
        }
        destroy = true;
        log.info("数据导入服务销毁...");
        // 把占用的并发量全部退回
        for (Map.Entry<String, AtomicLong> entry : LOCAL_LIMITER.entrySet()) {
            // Keys with nothing held are skipped.
            if (entry.getValue().get() <= 0) {
                continue;
            }
            // The release goes through updateLimiter, which also reduces the tally. The "1" max is
            // passed only because the signature requires it; the subtract path does not send it.
            updateLimiter(entry.getKey(), "1", entry.getValue().intValue(), false);
        }
    }

    /**
     * 保存导入进度到缓存
     *
     * @param importId 导入批次
     * @param rate     导入进度
     */
    public void storeImportRate(Long importId, ImportRateDTO rate) {
        // The key is the prefix plus the batch id, and it expires after 20 minutes unless it is
        // stored again.
        redisTemplate.opsForValue().set(CACHE_KEY_IMPORT_RATE_PREFIX + importId,
                rate, Duration.ofMinutes(20));
    }

    /**
     * 从缓存中移除导入进度
     *
     * @param importId 导入批次
     */
    public void removeImportRate(Long importId) {
        redisTemplate.delete(CACHE_KEY_IMPORT_RATE_PREFIX + importId);
    }

    /**
     * 从缓存中获取导入进度
     *
     * @param importId 导入批次
     * @return 导入进度
     */
    public ImportRateDTO getImportRateFromCache(Long importId) {
        // Returns null once the key has expired or been removed.
        return (ImportRateDTO) redisTemplate.opsForValue().get(CACHE_KEY_IMPORT_RATE_PREFIX + importId);
    }

    /**
     * 获取导入进度
     *
     * @param importId 导入批次
     * @return 导入进度
     */
    public ImportRateDTO getImportRate(Long importId) {
        // Reads progress from the remote service rather than from the Redis cache used by
        // getImportRateFromCache.
        ApiResult<ImportRateDTO> result = remoteFsmExchange("/api/tmpl/{importId}/importRate", HttpMethod.GET,
                null, new ParameterizedTypeReference<ApiResult<ImportRateDTO>>() {
                }, importId);
        if (result == null || !result.isSuccess()) {
            log.error("查询导入进度【{}】失败：{}", importId, result);
            throw new BusinessException("查询导入进度失败");
        }
        return result.getData();
    }

    /**
     * 查询未导入结束的
     *
     * @return 未导入结束的批次
     */
    public List<Long> getUnFinished() {
        // Takes no URL variables, so the varargs are empty.
        ApiResult<List<Long>> result = remoteFsmExchange("/api/tmpl/import/unfinished", HttpMethod.GET, null,
                new ParameterizedTypeReference<ApiResult<List<Long>>>() {
                });
        if (result == null || !result.isSuccess()) {
            log.error("查询未导入结束的失败：{}", result);
            throw new BusinessException("查询未导入结束的失败");
        }
        return result.getData();
    }

    /**
     * 远程调用 FSM 接口
     *
     * @param url           调用 FSM 的接口，可以携带 {参数}
     * @param httpMethod    调用方式
     * @param httpEntity    请求体
     * @param responseType  响应类型
     * @param param         url 中的 {参数}
     * @param <T>           响应类型
     * @return 返回对象
     */
    private <T> T remoteFsmExchange(String url, HttpMethod httpMethod, HttpEntity<?> httpEntity,
                                    ParameterizedTypeReference<T> responseType, Object... param) {
        ResponseEntity<T> response = null;
        try {
            // Client-side and HTTP error responses that RestTemplate raises as RestClientException
            // become a generic BusinessException after logging.
            response = restTemplate.exchange(url, httpMethod, httpEntity,
                    responseType, param);
        } catch (RestClientException e) {
            log.error("文件服务器调用失败：", e);
            throw new BusinessException("文件服务器异常");
        }
        // Any status other than 200, including other 2xx codes, is treated as a failure.
        if (response.getStatusCode() != HttpStatus.OK) {
            log.error("调用文件服务器接口失败：{}", response);
            throw new BusinessException("调用文件服务器接口失败");
        }
        // The body can be null, which is why every caller checks for null before isSuccess.
        return response.getBody();
    }

}
