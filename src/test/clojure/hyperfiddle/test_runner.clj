;; The test command's script: loads every namespace under the source folders, runs their `tests`
;; blocks, prints "N passed, N failed" and exits non-zero when an assertion failed or threw.
(ns hyperfiddle.test-runner
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.test :as t]))

(defn- namespaces [dir]
  (for [f (file-seq (io/file dir))
        :let [path (str/replace (str (.relativize (.toPath (io/file dir)) (.toPath f))) \\ \/)]
        :when (re-find #"\.cljc?$" path)
        :when (not= path "hyperfiddle/test_runner.clj")]
    (-> path (str/replace #"\.cljc?$" "") (str/replace \/ \.) (str/replace \_ \-) symbol)))

(let [nss (sort (mapcat namespaces ["src/main/clojure" "src/test/clojure"]))
      _ (apply require nss)
      {:keys [pass fail error]} (apply t/run-tests nss)]
  (println (format "%d passed, %d failed" pass (+ fail error)))
  (shutdown-agents)
  (System/exit (if (zero? (+ fail error)) 0 1)))
