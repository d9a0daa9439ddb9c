;; Fan-out applies two functions to one input and pairs the results in a map entry, so key and val
;; read them back.
(ns ^{:doc "Pairs, as map entries.
   https://hackage.haskell.org/package/base/docs/Control-Arrow.html"}
  hyperfiddle.ct.pair)

(defn &&&
  "(&&&) :: (b -> c) -> (b -> c') -> b -> (c, c')
   https://hackage.haskell.org/package/base/docs/Control-Arrow.html#v:-38--38--38-
   Fan-out: both functions on one input, paired in a map entry."
  [f g] (fn [b] (clojure.lang.MapEntry/create (f b) (g b))))
